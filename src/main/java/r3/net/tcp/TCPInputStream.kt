/*
 * Streams a remote file of known length by asking the client for chunks that start at the current
 * position and copying bytes out of the one cached chunk. The single-byte read goes through the
 * bulk read, while skip only moves the position and close only drops the buffer. After close,
 * reads and skips throw, and available returns 0.
 */
package r3.net.tcp

import java.io.IOException
import java.io.InputStream

/**
 * Input stream that pulls file bytes on demand from a [TCPPackClient],
 * fetching them in chunks of [chunkSize] bytes.
 */
class TCPInputStream(
        val path: String,
        val length: Long,
        val client: TCPPackClient,
        val chunkSize: Int = DEFAULT_CHUNK_SIZE
) : InputStream() {

    /**
     * Absolute offset into the file; read and skip both clamp it so it never passes length.
     */
    private var pos = 0L
    private var closed = false

    // Single-block buffer keyed by bufStartPos so sequential reads amortize
    // round trips. Backward/forward seeks invalidate naturally because the
    // ranges below check pos inside [bufStartPos, bufStartPos+buf.size).
    private var buf = ByteArray(0)
    private var bufStartPos = 0L

    override fun read(): Int {
        val one = ByteArray(1)
        val n = read(one, 0, 1)
        if (n <= 0) return -1
        // The mask keeps byte 0xFF as 255 rather than -1, which would look like end of stream.
        return one[0].toInt() and 0xFF
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException()
        }
        if (len == 0) return 0
        if (closed) throw IOException("Stream closed")
        if (pos >= length) return -1

        val end = bufStartPos + buf.size
        // Fetches again when nothing is cached or pos lies outside the cached range, for example
        // after a skip past its end.
        if (buf.isEmpty() || pos < bufStartPos || pos >= end) {
            val remaining = (length - pos).coerceAtMost(chunkSize.toLong()).toInt()
            if (remaining <= 0) return -1
            val fresh = client.readChunk(path, pos, chunkSize)
            if (fresh.isEmpty()) return -1
            buf = fresh
            bufStartPos = pos
        }

        val offInBuf = (pos - bufStartPos).toInt()
        val maxCopy = buf.size - offInBuf
        if (maxCopy <= 0) return -1
        // (length - pos) can overflow Int, so clamp before narrowing.
        val lenAtEOF = (length - pos).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Example: len 100 with offInBuf 65500 in a 65536-byte buffer gives maxCopy 36, and 20
        // bytes left in the file copies 20.
        val toCopy = minOf(len, maxCopy, lenAtEOF)
        if (toCopy <= 0) return -1
        System.arraycopy(buf, offInBuf, b, off, toCopy)
        pos += toCopy
        return toCopy
    }

    override fun skip(n: Long): Long {
        if (closed) throw IOException("Stream closed")
        if (n <= 0) return 0L
        val actual = minOf(n, (length - pos).coerceAtLeast(0L))
        pos += actual
        return actual
    }

    override fun available(): Int {
        if (closed) return 0
        if (pos >= length) return 0
        // Only claim what's definitely in our current cached block — anything
        // beyond that may require a new round trip.
        val end = bufStartPos + buf.size
        // end - pos is at most buf.size, so the narrowing to Int cannot overflow.
        if (bufStartPos <= pos && pos < end) return (end - pos).toInt()
        return 0
    }

    override fun close() {
        closed = true
        buf = ByteArray(0)
    }

    companion object {
        // 64 KB
        const val DEFAULT_CHUNK_SIZE = 64 * 1024
    }
}
