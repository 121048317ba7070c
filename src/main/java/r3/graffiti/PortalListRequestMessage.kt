/*
 * Encodes a list request whose whole body is one 8-byte requestId after the portallistrequest tag.
 * read rejects any other tag with IllegalStateException, and by then the tag has already been
 * taken from the stream.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable
import r3.source.StringWritable

class PortalListRequestMessage(val requestId: Long) : Writable {

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
    }

    companion object {
        const val type = "portallistrequest"

        @Throws(IOException::class)
        fun read(dis: DataInputStream): PortalListRequestMessage {
            val msgType = StringWritable.read(dis).str
            if (msgType != type) throw IllegalStateException("Invalid message type: $msgType")
            val requestId = dis.readLong()
            return PortalListRequestMessage(requestId)
        }
    }
}
