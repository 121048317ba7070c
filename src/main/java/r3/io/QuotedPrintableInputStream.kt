/*
 * Decodes a quoted-printable byte stream as it is read: '=' followed by two hex digits yields one
 * byte, '=' before a line end is dropped as a soft break, and other bytes pass through unchanged.
 * When an '=' sequence is malformed or cut off by the end of the stream, the '=' itself is
 * returned. The bytes already consumed after it go onto a small stack, so later reads return them
 * in their original order. The bulk read and skip methods are built on the single-byte read, so
 * they share this decoding and pushback.
 */
package r3.io

import java.io.InputStream
import kotlin.math.min

class QuotedPrintableInputStream(private val istream: InputStream): InputStream() {
    private var pushbackCount = 0
    /**
     * Bytes are pushed only when the stack is empty and at most two per read, so read never fills
     * the eight slots.
     */
    private val pushbackBuf = IntArray(8)

    private fun push(b: Int) {
        // End-of-stream markers are never stored, so a -1 from pop always means the stack is
        // empty.
        if (b != -1 && pushbackCount < pushbackBuf.size) {
            pushbackBuf[pushbackCount++] = b
        }
    }

    private fun pop(): Int {
        if (pushbackCount > 0) {
            pushbackCount--
            return pushbackBuf[pushbackCount]
        }
        return -1
    }

    companion object {
        /**
         * Maps an ASCII hex digit of either case to 0..15, and anything else to -1; for example,
         * 'B' (66) gives 66 - 55 = 11.
         */
        fun hexDigit(c: Int): Int = when (c.toChar()) {
            in '0'..'9' -> c - 48
            in 'A'..'F' -> c - 55
            in 'a'..'f' -> c - 87
            else -> -1
        }
    }

    override fun read(): Int {
        var b = pop()
        if(b != -1) {
            return b
        }
        // The loop repeats only after a soft line break, so the next byte is decoded in its place;
        // after a bare '=' CR that is the byte already read beyond the CR.
        var pending = -1
        while(true) {
            b = if (pending != -1) pending.also { pending = -1 } else istream.read()
            if(b == -1 || b != '='.toInt()) {
                return b
            }
            b = istream.read()
            if(b == -1) {
                // report quoting character at end of stream
                return '='.toInt()
            }
            when (b) {
                '\n'.toInt() -> {
                    // ignore soft line break
                }
                '\r'.toInt() -> {
                    // Both '=' CR LF and a bare '=' CR count as soft breaks; after a bare CR, the
                    // byte read beyond it is decoded next.
                    b = istream.read()
                    if(b == -1) {
                        // report handoff state: quoting character + \r
                        push('\r'.toInt())
                        return '='.toInt()
                    } else if(b != '\n'.toInt()) {
                        // ignore soft line break, decode the character already read next
                        pending = b
                    }
                }
                else -> {
                    // escaped byte
                    // read two following digits
                    val b2 = istream.read()
                    if(b2 == -1) {
                        // report quoting character at end of stream, and hand off the byte read after it
                        push(b)
                        return '='.toInt()
                    }
                    val d1 = hexDigit(b)
                    val d2 = hexDigit(b2)
                    if(d1 == -1 || d2 == -1) {
                        // character following the = sign not in hex range -> handoff all characters
                        push(b2)
                        push(b)
                        return '='.toInt()
                    }
                    // For example, "=3D" gives d1 = 3 and d2 = 13, so (3 shl 4) or 13 = 61, the
                    // '=' character.
                    return (d1 shl 4) or d2
                }
            }

        }
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // Follows the InputStream contract: an invalid range throws, and a zero length returns 0
        // without reading.
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        }
        var n = 0
        while(n < len) {
            val nv = read()
            if (nv == -1) {
                // return number of bytes read if > 0 else signal end of stream
                return if(n > 0) n else -1
            }
            // Decoded values are 0..255, and toByte keeps their low eight bits.
            b[off + n] = nv.toByte()
            n++
        }
        return n
    }

    override fun skip(n: Long): Long {
        if (n <= 0) {
                return 0;
        }
        // Skipping reads into a scratch buffer of at most 8192 bytes, so the count is in decoded
        // bytes, not raw input bytes.
        val size = min(n, 8192L).toInt();
        val skipbuf = ByteArray(size)
        var remaining = n;
        var nr = 0
        while (remaining > 0) {
            nr = read(skipbuf, 0, min(remaining, size.toLong()).toInt())
            if (nr <= 0) {
                // nothing more read
                break;
            }
            remaining -= nr;
        }
        // total bytes skipped
        return n - remaining;
    }

    /**
     * Counts pushed-back bytes plus raw underlying bytes, although escapes decode to fewer bytes
     * than they occupy.
     */
    override fun available() = pushbackCount + istream.available()

    override fun close() = istream.close()
}
