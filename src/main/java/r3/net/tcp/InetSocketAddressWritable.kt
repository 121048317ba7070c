/*
 * Serializes an InetSocketAddress as its raw IP bytes in a BlockWritable followed by a four-byte
 * port. It also provides ordering, equality and hashing, with ordering and equality both delegated
 * to r3.net.compare.
 */
package r3.net.tcp

import r3.io.Writable
import r3.net.compare
import r3.source.BlockWritable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Arrays

public class InetSocketAddressWritable(val addr: InetSocketAddress) : Comparable<InetSocketAddressWritable>, Writable {

  public companion object {
    /**
     * Reads in the same order that write emits: the address block first, then the port int.
     */
    public fun read(dis: DataInputStream): InetSocketAddressWritable =
      InetSocketAddressWritable(InetSocketAddress(InetAddress.getByAddress(BlockWritable.read(dis).arr), dis.readInt()))
  }

  override fun compareTo(other: InetSocketAddressWritable): Int =
    compare(addr, other.addr)

  override fun equals(other: Any?): Boolean {
    if(this === other)
      return true
    // An exact class match is required, so a subclass instance never equals this type.
    if (javaClass != other?.javaClass)
      return false
    other as InetSocketAddressWritable

    return compare(addr, other.addr) == 0
  }

  /**
   * Mixes the raw IP bytes with the port, so two equal addresses on different ports usually hash
   * apart.
   */
  override fun hashCode(): Int =
    Arrays.hashCode(addr.address.address) xor addr.port.hashCode()

  override fun toString(): String =
    addr.toString()

  public override fun write(dos: DataOutputStream) {
    BlockWritable(addr.address.address).write(dos)
    dos.writeInt(addr.port)
  }

}
