/*
 * Lets an object write itself to a data stream, and turns that output into a byte array.
 */
package r3.io

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

interface Writable {
    fun write(dos: DataOutputStream)
}
fun Writable.serialize(): ByteArray {
    val out = ByteArrayOutputStream()
    write(DataOutputStream(out))
    out.close()
    return out.toByteArray()
}
