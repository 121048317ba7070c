/*
 * Serializes a one-byte method tag, a Key256 and a socket address in that fixed order, reusing
 * InetSocketAddressWritable for the address framing.
 */
package r3.net.tcp

import r3.io.Writable
import r3.key.Key256
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress

public class KeyAddressWritable(val method: Byte, val key: Key256, val addr: InetSocketAddress) : Writable {

  public companion object {
    public fun read(dis: DataInputStream): KeyAddressWritable =
      KeyAddressWritable(dis.read().toByte(), Key256.read(dis), InetSocketAddressWritable.read(dis).addr)
  }

  public override fun write(dos: DataOutputStream) {
    // write(Int) emits only the low eight bits, so the Byte round-trips through read.
    dos.write(method.toInt())
    key.write(dos)
    InetSocketAddressWritable(addr).write(dos)
  }

}
