/*
 * Encodes a reply that carries only a requestId and a one-byte status. The stream holds the tag,
 * an 8-byte long and then one byte, and read takes them back in that order once the tag matches.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable
import r3.source.StringWritable

class PortalChunkResponseMessage(
    val requestId: Long,
    val status: Byte = STATUS_OK
) : Writable {

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
        dos.writeByte(status.toInt())
    }

    companion object {
        const val type = "portalchunkresponse"
        /**
         * OK (0) is the default for new messages. writeByte keeps the low 8 bits, so these values
         * come back unchanged.
         */
        const val STATUS_OK: Byte = 0
        const val STATUS_NOT_FOUND: Byte = 1
        const val STATUS_ERROR: Byte = 2

        @Throws(IOException::class)
        fun read(dis: DataInputStream): PortalChunkResponseMessage {
            val msgType = StringWritable.read(dis).str
            if (msgType != type) throw IllegalStateException("Invalid message type: $msgType")
            val requestId = dis.readLong()
            // Any byte is accepted here, not just the three status constants.
            val status = dis.readByte()
            return PortalChunkResponseMessage(requestId, status)
        }
    }
}
