/*
 * What a node tells about itself to discovery: its server key, addresses and port (a negative port
 * is a bridge's virtual port) and whether it relays or bridges.
 */
package r3.net.discover

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress

import r3.io.Writable
import r3.net.tcp.InetAddressWritable
import r3.pke.ServerKey
import r3.source.ListWritable

class PeerAddressInfo(
    val key: ServerKey,
    val addresses: List<InetAddress>,
    val port: Int,
    val isRelay: Boolean,
    val isBridge: Boolean,
) : Writable {
    override fun write(dos: DataOutputStream) {
        key.write(dos)
        ListWritable(addresses.map { InetAddressWritable(it) }).write(dos)
        dos.writeInt(port)
        dos.writeBoolean(isRelay)
        dos.writeBoolean(isBridge)
    }

    override fun toString() = "PeerAddressInfo: $key $addresses port=$port relay=$isRelay bridge=$isBridge"

    companion object {
        fun read(dis: DataInputStream) = PeerAddressInfo(
            ServerKey.read(dis),
            ListWritable.read(dis, InetAddressWritable::read, 64).list.map { it.addr },
            dis.readInt(),
            dis.readBoolean(),
            dis.readBoolean(),
        )
    }
}
