/*
 * Wraps encrypted content metadata as a "content" message, tagged with the content length and a
 * starting offset. Fields are written in the order type, length, metadata, offset. read throws
 * IllegalStateException on any other type tag.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.source.StringWritable

class EncryptedContentMessage(val eMeta: EncryptedContentMetaData, val contentLength: Long = 0, val offset: Long = 0): Writable {
    companion object {
        val type = "content"

        fun read(dis: DataInputStream): EncryptedContentMessage {
            val msgType = StringWritable.read(dis).str

            if (msgType != type) {
                error("Invalid message type: $msgType")
            }

            val contentLength = dis.readLong()
            val eMeta = EncryptedContentMetaData.read(dis)

            // The offset is optional: with fewer than 8 bytes left, or if the read fails, it
            // becomes 0, so messages without it still parse.
            val offset = if (dis.available() >= 8) {
                try {
                    dis.readLong()
                } catch (_: Exception) {
                    0L
                }
            } else {
                0L
            }

            return EncryptedContentMessage(eMeta, contentLength, offset)
        }
    }

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(contentLength)
        eMeta.write(dos)
        dos.writeLong(offset)
    }
}
