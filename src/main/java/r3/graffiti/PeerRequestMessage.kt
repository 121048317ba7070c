/*
 * Turns a list of PeerKey values into a tagged message and back. write emits the peerrequest
 * string tag and then the list. read takes the tag first and throws IllegalStateException on any
 * other tag, before decoding the list with PeerKey.read in the same order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.pke.PeerKey
import r3.source.ListWritable
import r3.source.StringWritable

class PeerRequestMessage(val keys: List<PeerKey>) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(keys).write(dos)
    }

    companion object {
        val type = "peerrequest"

        fun read(dis: DataInputStream): PeerRequestMessage {
            val realType = StringWritable.read(dis).str
            if (realType != type)
                throw IllegalStateException("Invalid message type: $realType")

            val keys = ListWritable.read(dis, PeerKey::read).list
            return PeerRequestMessage(keys)
        }
    }
}
