/*
 * Follows the list request layout under the portallistresponse tag: the tag string, then one
 * 8-byte requestId and nothing else. read must therefore be called at the very start of the
 * message.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable
import r3.source.StringWritable

class PortalListResponseMessage(val requestId: Long) : Writable {

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        dos.writeLong(requestId)
    }

    companion object {
        const val type = "portallistresponse"

        @Throws(IOException::class)
        fun read(dis: DataInputStream): PortalListResponseMessage {
            val msgType = StringWritable.read(dis).str
            if (msgType != type) throw IllegalStateException("Invalid message type: $msgType")
            val requestId = dis.readLong()
            return PortalListResponseMessage(requestId)
        }
    }
}
