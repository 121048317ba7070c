/*
 * Stream and path helpers: exact skips and reads, data streams over bytes and files, closing
 * quietly, consistent (absolute, forward-slash) paths, bounded and counting input streams.
 */
package r3.io

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import java.net.SocketException

/** Skips exactly [n] bytes. @throws EOFException when the stream ends first */
fun InputStream.skipFullBytes(n: Long) {
    var left = n
    while (left > 0) {
        val skipped = skip(left)
        if (skipped > 0) {
            left -= skipped
        } else {
            // skip may return 0 before the end; a read tells the end apart.
            if (read() < 0) throw EOFException("Stream ended with $left bytes left to skip")
            left--
        }
    }
}

/** Reads until [len] bytes are in [b] or the stream ends; returns the count, -1 at the end. */
fun InputStream.readFixedBytes(b: ByteArray, off: Int, len: Int): Int {
    var total = 0
    while (total < len) {
        val n = read(b, off + total, len - total)
        if (n < 0) break
        total += n
    }
    return if (total == 0 && len > 0) -1 else total
}

/** Fills [b] as far as the stream goes; returns 0..b.size, never -1. */
fun InputStream.readMaxBytes(b: ByteArray): Int = readFixedBytes(b, 0, b.size).coerceAtLeast(0)

/** Reads the whole stream and closes it; null when reading fails. */
fun InputStream.readAll(): ByteArray? = try {
    use { it.readBytes() }
} catch (e: IOException) {
    null
}

fun ByteArray.toDataInputStream() = DataInputStream(ByteArrayInputStream(this))

fun File.toDataInputStream() = DataInputStream(BufferedInputStream(FileInputStream(this)))

fun closeAll(vararg items: Closeable?) {
    for (item in items) {
        try {
            item?.close()
        } catch (e: Exception) {
        }
    }
}

/** Absolute, normalized path with '/' separators; a directory's ends with '/'. */
fun File.consistentPath(): String {
    val path = absoluteFile.normalize().path.replace('\\', '/')
    return if (isDirectory && !path.endsWith("/")) "$path/" else path
}

fun consistentFile(file: File): File = file.absoluteFile.normalize()

/** The text after the last '.' of the last path segment, or "" when it has none. */
fun String.getExtension(): String = substringAfterLast('/').substringAfterLast('\\').substringAfterLast('.', "")

/** The path of [file] below this folder, with '/' separators. */
fun File.makeRelativePath(file: File): String =
    consistentFile(file).relativeTo(consistentFile(this)).path.replace('\\', '/')

/** True when this throwable only tells that [socket] was closed or its peer went away. */
fun Throwable.isNormalSocketClose(socket: Socket?): Boolean =
    this is EOFException || (this is SocketException && (socket == null || socket.isClosed))

/** Gives at most [limit] bytes of [input]; closing it closes [input]. */
class BoundedInputStream(input: InputStream, private val limit: Long) : FilterInputStream(input) {
    private var pos = 0L

    override fun read(): Int {
        if (pos >= limit) return -1
        val b = super.read()
        if (b >= 0) pos++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        if (pos >= limit) return -1
        val n = super.read(b, off, minOf(len.toLong(), limit - pos).toInt())
        if (n > 0) pos += n
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(minOf(n, limit - pos))
        pos += skipped
        return skipped
    }

    override fun available(): Int = minOf(super.available().toLong(), limit - pos).toInt()

    override fun markSupported() = false
}

/** Counts the bytes read and skipped through it. */
class CountingInputStream(input: InputStream) : FilterInputStream(input) {
    private var count = 0L

    fun getCount(): Long = count

    override fun read(): Int {
        val b = super.read()
        if (b >= 0) count++
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        if (n > 0) count += n
        return n
    }

    override fun skip(n: Long): Long {
        val skipped = super.skip(n)
        count += skipped
        return skipped
    }

    override fun markSupported() = false
}
