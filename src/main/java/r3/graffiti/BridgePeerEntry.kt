/*
 * One peer in a bridge list: its key written by PeerKey, then a 32-bit virtual port. Reading
 * expects the same order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.pke.PeerKey

class BridgePeerEntry(
	val peerKey: PeerKey,
	val virtualPort: Int,
) : Writable {
	override fun write(dos: DataOutputStream) {
		peerKey.write(dos)
		dos.writeInt(virtualPort)
	}

	companion object {
		fun read(dis: DataInputStream): BridgePeerEntry {
			val peerKey = PeerKey.read(dis)
			val virtualPort = dis.readInt()
			return BridgePeerEntry(peerKey, virtualPort)
		}
	}
}
