/*
 * The reply to a bridge list request. It holds the same requestId and a list of peer entries. It
 * is written as type tag, 64-bit id, then the list, and read back in that order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.ListWritable
import r3.source.StringWritable

class BridgeListResponseMessage(
	val requestId: Long,
	val entries: List<BridgePeerEntry>,
) : Writable {
	override fun write(dos: DataOutputStream) {
		StringWritable(type).write(dos)
		dos.writeLong(requestId)
		ListWritable(entries).write(dos)
	}

	companion object {
		const val type = "bridgelistresponse"

		fun read(dis: DataInputStream): BridgeListResponseMessage {
			val type = StringWritable.read(dis).str
			if (type != this.type) error("Invalid message type: $type")
			val requestId = dis.readLong()
			// Each element is decoded with BridgePeerEntry.read, so elements must follow its
			// layout.
			val entries = ListWritable.read(dis, BridgePeerEntry::read).list
			return BridgeListResponseMessage(requestId, entries)
		}
	}
}
