package r3.thread

import kotlin.concurrent.thread

/** Starts [block] on a new daemon thread. */
fun pthread(name: String? = null, block: () -> Unit): Thread = thread(isDaemon = true, name = name, block = block)
