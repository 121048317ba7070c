/*
 * Describes content by name, type, length and creation time, serialised in that fixed order as two
 * strings then two longs.
 */
package r3.content

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable
import r3.util.dateTime
import r3.util.humanReadableSize

data class ContentMeta (val name: String, val type: String, val length: Long, val created: Long): Writable {
    constructor(content: Content): this(content.path, content.ext, content.length, content.lastModified)

    override fun write(dos: DataOutputStream) {
        StringWritable(name).write(dos)
        StringWritable(type).write(dos)
        dos.writeLong(length)
        dos.writeLong(created)
    }

    override fun toString(): String {
        return "Name:$name Type:$type Length:${humanReadableSize(length)} Created:${dateTime(created)}"
    }
    companion object {
        fun read(dis: DataInputStream): ContentMeta {
            // Kotlin evaluates the arguments left to right, so the fields are read in the same
            // order write emits them.
            return ContentMeta(StringWritable.read(dis).str, StringWritable.read(dis).str, dis.readLong(), dis.readLong())
        }
    }
}
