/*
 * Wraps a raw multicast message and reads its type from the first four bytes as a big-endian enum
 * index, falling back to UNKNOWN on bad input.
 */
package r3.net.udp

import java.nio.ByteBuffer
import r3.io.log

class MulticastMessageMeta(
    val arr: ByteArray
) {

    private val buf = ByteBuffer.wrap(arr)

    val type: MulticastMessageType get() {
        return try {
            MulticastMessageType.values()[buf.getInt(0)]
        } catch (e: Exception) {
            log("lHMIlzVk: $e")
            MulticastMessageType.UNKNOWN
        }
    }

    override fun toString() = "$type ${arr.size}"

}
