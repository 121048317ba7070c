/*
 * Passes chunks through a bounded queue to a daemon writer thread that writes them to the output
 * stream, so write() callers wait only while 256 chunks are pending. closed and writeError are the
 * shared state. close() and delete() set closed and enqueue an empty array as a stop signal. Any
 * writer exception is stored and rethrown by the next write() or close(). close() waits for the
 * writer to drain the queue, while delete() discards pending chunks and then removes the file.
 */
package r3.net.tcp

import r3.io.log

/**
 * Temp-file-backed output stream.
 *
 * Handles file creation, append, writes, and optional delete-on-close.
 *
 * A background writer thread drains a bounded queue (256 chunks); write() only
 * enqueues. Writer death (disk error / stall) is surfaced to the next write()
 * caller and to close().
 *
 * @param out stream the writer thread writes to
 * @param deleteOnClose whether to delete the temp file on close (default true)
 * @param onChunk optional callback invoked with each incoming chunk before writing.
 */
class TCPFileStream(
    val file: java.io.File,
    private val out: java.io.OutputStream,
    val deleteOnClose: Boolean = true,
    val onChunk: ((ByteArray) -> Unit)? = null
) : java.io.Closeable {
    @Volatile private var closed = false
    @Volatile private var writeError: Throwable? = null

    /**
     * Opens the file behind a 512 KiB buffer; append=true continues an existing file, and a
     * FileNotFoundException from opening it propagates to the caller.
     */
    @Throws(java.io.FileNotFoundException::class)
    constructor(
        file: java.io.File,
        append: Boolean = false,
        deleteOnClose: Boolean = true,
        onChunk: ((ByteArray) -> Unit)? = null
    ) : this(file, java.io.FileOutputStream(file, append).buffered(512 * 1024), deleteOnClose, onChunk)

    // Async writer: TCP read loop enqueues chunks, this thread drains them.
    // Non-null writeError at write()/close() time indicates the writer stopped.
    private val queue = java.util.concurrent.LinkedBlockingQueue<ByteArray>(256)

    /**
     * Starts as soon as the object is constructed; the 100 ms poll timeout lets the loop re-check
     * closed even when no chunk arrives.
     */
    private val writerThread = kotlin.concurrent.thread(isDaemon = true, name = "FileStreamWriter") {
        try {
            while (!closed || !queue.isEmpty()) {
                val data = queue.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS) ?: continue
                if (data.size == 0) break  // poison pill
                // onChunk errors are only logged, while errors from out end the loop and are
                // stored in writeError.
                try { onChunk?.invoke(data) } catch (e: Throwable) {
                    log("TCPFileStream onChunk error: $e")
                }
                out.write(data)
            }
        } catch (e: Throwable) {
            writeError = e
        } finally {
            try { out.close() } catch (_: Exception) {}
        }
    }

    fun write(data: ByteArray) {
        writeError?.let { throw it }
        // An empty chunk adds nothing, and queued it would read as the stop signal.
        if (data.isEmpty()) return
        // Waits up to 30 seconds for queue space before failing.
        val accepted = queue.offer(data, 30, java.util.concurrent.TimeUnit.SECONDS)
        if (!accepted) throw java.io.IOException("FileStream write queue full (storage stalled)")
    }

    override fun close() {
        closed = true
        // Send poison pill and join to flush. ZERO lock needed; writer is
        // the only thread that touches `out` now.
        queue.offer(ByteArray(0))
        try { writerThread.join() } catch (_: Exception) {}
        writeError?.let { throw it }
    }

    /** Close and delete the temp file. Safe to call multiple times. */
    fun delete() {
        closed = true
        // Drain the queue without applying pending writes.
        queue.clear()
        queue.offer(ByteArray(0))
        // Waits at most one second, then closes out here as well in case the writer has not
        // finished.
        try { writerThread.join(1000) } catch (_: Exception) {}
        try { out.close() } catch (_: Exception) {}
        try {
            if (file.exists()) {
                var deleted = false
                var i = 0
                // Up to five attempts 50 ms apart; a file that disappears in the meantime counts
                // as deleted.
                while (i++ < 5) {
                    if (!file.exists() || file.delete()) { deleted = true; break }
                    try { Thread.sleep(50) } catch (_: Exception) {}
                }
                if (!deleted) {
                    try { file.deleteOnExit() } catch (_: Exception) {}
                    log("TCPFileStream: unable to delete temp file after retries: $file")
                }
            }
        } catch (e: Exception) {
            log("TCPFileStream: exception deleting temp file $file: $e")
        }
    }
}
