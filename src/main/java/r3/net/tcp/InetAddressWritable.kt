/*
 * Wraps an InetAddress so it is written as a BlockWritable of its raw address bytes and read back
 * from that same framing.
 */
package r3.net.tcp

import r3.io.Writable
import r3.source.BlockWritable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress

public class InetAddressWritable(val addr: InetAddress) : Writable {

  public companion object {
    /**
     * Rebuilds the address from raw bytes alone, so the result carries no hostname.
     */
    public fun read(dis: DataInputStream): InetAddressWritable =
      InetAddressWritable(InetAddress.getByAddress(BlockWritable.read(dis).arr))
  }

  override fun toString(): String =
    addr.toString()

  public override fun write(dos: DataOutputStream) {
    BlockWritable(addr.address).write(dos)
  }

}
