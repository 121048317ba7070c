/*
 * Content held as an in-memory byte array. read rebuilds one from a stream holding a ContentMeta
 * followed by the raw bytes. It takes the name and type from the metadata and rejects a length
 * that is negative or too large for an Int. readBytes then pulls exactly that many bytes.
 */
package r3.content

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.time.Instant

import r3.source.BinarySource

open class BinaryContent(
        arr: ByteArray,
        override val path: String,
        override val ext: String,
        override val lastModified: Long =  Instant.now().toEpochMilli()
)
    : BinarySource(arr), Content {
    override fun createInputStream() = ByteArrayInputStream(arr)
    override fun toString() = "$path $ext $length"
    companion object {
        fun read(dis: DataInputStream): BinaryContent {
            val meta = ContentMeta.read(dis)
            if (meta.length < 0 || meta.length > Int.MAX_VALUE) {
                throw IOException("Invalid content length: ${meta.length}")
            }
            val arr = readBytes(dis, meta.length.toInt())
            // The stored created time is not passed on, so lastModified defaults to the current
            // time.
            return BinaryContent(arr, meta.name, meta.type)
        }

        private fun readBytes(dis: DataInputStream, length: Int): ByteArray {
            // Reads in chunks of at most 8192; a length of 20000 arrives as 8192, 8192 and 3616,
            // and a length of 0 skips the loop and yields an empty array.
            val chunk = minOf(length, 8192)
            val out = ByteArrayOutputStream(chunk)
            val buf = ByteArray(chunk)
            var remaining = length
            while (remaining > 0) {
                val n = dis.read(buf, 0, minOf(remaining, buf.size))
                // read returns -1 at end of stream, and stopping then would truncate the content,
                // so it throws instead.
                if (n < 0) throw EOFException()
                out.write(buf, 0, n)
                remaining -= n
            }
            return out.toByteArray()
        }
    }
}
