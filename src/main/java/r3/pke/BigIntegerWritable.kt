/*
 * Wraps a BigInteger so it can be written to a data stream as a BlockWritable byte block and
 * rebuilt from one by read.
 */
package r3.pke

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable
import r3.source.BlockWritable

@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
data class BigIntegerWritable(val bi: java.math.BigInteger) : Writable {

    @Throws(IOException::class)
    override fun write(dos: DataOutputStream) {
        val bs = bi.toByteArray()
        BlockWritable(bs).write(dos)
    }

    companion object {
        @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
        @Throws(Exception::class)
        fun read(dis: DataInputStream): BigIntegerWritable {
            // Signum 1 reads the block's bytes as an unsigned magnitude, so the rebuilt value is
            // never negative.
            return BigIntegerWritable(java.math.BigInteger(1, BlockWritable.read(dis, 1024).arr))
        }
    }
}
