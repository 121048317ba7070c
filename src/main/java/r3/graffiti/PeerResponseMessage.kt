/*
 * Sends a list of Peer values under the peerresponse tag. read must start at the tag, which it
 * takes and checks first, throwing IllegalStateException on a mismatch. Only then does it decode
 * the list with Peer.read, in the order write used.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.pke.Peer
import r3.source.ListWritable
import r3.source.StringWritable

class PeerResponseMessage(val peers: List<Peer>) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(peers).write(dos)
    }

    companion object {
        val type = "peerresponse"

        fun read(dis: DataInputStream): PeerResponseMessage {
            val realType = StringWritable.read(dis).str
            if (realType != type)
                throw IllegalStateException("Invalid message type: $realType")

            val peers = ListWritable.read(dis, Peer::read).list
            return PeerResponseMessage(peers)
        }
    }
}
