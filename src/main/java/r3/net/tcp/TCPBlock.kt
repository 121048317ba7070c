/*
 * Frames one chunk of a numbered stream as an eight-byte id, a BlockWritable data block and a
 * last-block flag, which read parses back in the same order.
 */
package r3.net.tcp

import r3.io.Writable
import r3.source.BlockWritable
import java.io.DataInputStream
import java.io.DataOutputStream

public open class TCPBlock(public val id: Long, public val data: ByteArray, public val last: Boolean) : Writable {

  companion object {
    public const val BRIDGE_FROM_PEER_CLOSE_ID: Long = -7L
    public const val BRIDGE_FROM_PEER_ID: Long = -5L
    public const val BRIDGE_FROM_PEER_PRIORITY_ID: Long = -6L
    public const val BRIDGE_TO_PEER_CLOSE_ID: Long = -4L
    public const val BRIDGE_TO_PEER_ID: Long = -2L
    public const val BRIDGE_TO_PEER_PRIORITY_ID: Long = -3L
    public const val CLOSE_SENTINEL_ID: Long = -1L
    public const val MAXBLOCKSIZE: Int = 64 * 1024 // 64KiB

    /** Upper bound on the data length accepted when reading a TCPBlock */
    public const val MAX_WIRE_BLOCK_SIZE: Int = MAXBLOCKSIZE + 512

    public fun read(dis: DataInputStream): TCPBlock =
      TCPBlock(dis.readLong(), BlockWritable.read(dis, MAX_WIRE_BLOCK_SIZE).arr, dis.readBoolean())
  }

  override fun write(dos: DataOutputStream): Unit {
    dos.writeLong(id)
    BlockWritable(data).write(dos)
    dos.writeBoolean(last)
  }

  override fun toString(): String =
    "TCPBlock[id=$id, length=${data.size}, last=$last]"

}
