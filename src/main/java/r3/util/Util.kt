/*
 * Small shared utilities: secure randomness, human-readable sizes and times, an LRU cache and a
 * deterministic random sequence seeded from bytes.
 */
package r3.util

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date

object srnd {
    private val random = SecureRandom()

    fun nextLong(): Long = random.nextLong()

    fun getByteArray(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }
}

fun humanReadableSize(size: Long): String {
    if (size < 0) return "unknown"
    if (size < 1024) return "$size B"
    val units = "KMGTPE"
    var value = size.toDouble() / 1024
    var unit = 0
    while (value >= 1024 && unit < units.length - 1) {
        value /= 1024
        unit++
    }
    return String.format("%.1f %siB", value, units[unit])
}

fun dateTime(millis: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(millis))

/** A thread-safe cache that drops its least recently used entry past [max] entries. */
class Cache<K, V>(val max: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > max
    }

    @Synchronized
    fun getOrPut(key: K, create: () -> V): V = map.getOrPut(key, create)
}

/**
 * The Lewis-Goodman-Miller minimal standard generator (x = 16807 x mod 2^31 - 1), seeded by folding
 * the seed bytes; the same seed always gives the same sequence.
 */
class LGMRandomSequence(seed: ByteArray) {
    private var state: Long

    init {
        var s = 0L
        for (b in seed) s = (s * 256 + (b.toLong() and 0xFF)) % MODULUS
        state = if (s == 0L) 1L else s
    }

    fun nextLong(): Long {
        state = state * MULTIPLIER % MODULUS
        return state
    }

    /** A value in [0, 1). */
    fun nextDouble(): Double = (nextLong() - 1).toDouble() / (MODULUS - 1)

    companion object {
        const val MODULUS = 2147483647L
        const val MULTIPLIER = 16807L
    }
}
