/*
 * Encodes a request that names a path, a position and a maximum length. The stream holds the tag,
 * an 8-byte requestId, the path string, an 8-byte pos and a 4-byte maxLength, and read takes them
 * back in that same order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable
import r3.source.StringWritable

/**
 * maxLength is 65536 only when the message is built in code. read always uses the value found in
 * the stream.
 */
class PortalChunkRequestMessage(
    val requestId: Long,
    val path: String,
    val pos: Long,
    val maxLength: Int = 65536
) : Writable {

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
        StringWritable(path).write(dos)
        dos.writeLong(pos)
        dos.writeInt(maxLength)
    }

    companion object {
        const val type = "portalchunkrequest"

        @Throws(IOException::class)
        fun read(dis: DataInputStream): PortalChunkRequestMessage {
            val msgType = StringWritable.read(dis).str
            if (msgType != type) throw IllegalStateException("Invalid message type: $msgType")
            val requestId = dis.readLong()
            val path = StringWritable.read(dis).str
            val pos = dis.readLong()
            val maxLength = dis.readInt()
            return PortalChunkRequestMessage(requestId, path, pos, maxLength)
        }
    }
}
