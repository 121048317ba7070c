/*
 * A request message that carries only an id. It is written as its type tag followed by the 64-bit
 * requestId and read back in that order. Reading fails on any other tag.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream

import r3.io.Writable
import r3.source.StringWritable

class BridgeListRequestMessage(
	val requestId: Long,
) : Writable {
	override fun write(dos: DataOutputStream) {
		StringWritable(type).write(dos)
		dos.writeLong(requestId)
	}

	companion object {
		const val type = "bridgelistrequest"

		fun read(dis: DataInputStream): BridgeListRequestMessage {
			val type = StringWritable.read(dis).str
			// A different tag means the stream holds another message kind, so reading stops before
			// the id.
			if (type != this.type) error("Invalid message type: $type")
			val requestId = dis.readLong()
			return BridgeListRequestMessage(requestId)
		}
	}
}
