/*
 * Checks the length bounds of BlockWritable.read and Key256's text and binary round trips.
 */
package r3.source

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.Key256

class WritablesTest {
    /**
     * An int length followed by ten zero bytes in every case, so only the length varies.
     */
    private fun lengthThen(len: Int) = ByteArrayOutputStream().also { DataOutputStream(it).run { writeInt(len); write(ByteArray(10)) } }.toByteArray()

    @Test
    fun blockReadsRefuseLengthsOutsideTheirBounds() {
        assertArrayEquals(ByteArray(10), BlockWritable.read(lengthThen(10).toDataInputStream(), 10).arr)
        // Negative, one over the max, and Int.MAX_VALUE against the default max must all end in
        // IOException.
        for ((len, max) in listOf(-1 to 10, 11 to 10, Int.MAX_VALUE to BlockWritable.DEFAULT_MAX_LENGTH)) {
            try {
                BlockWritable.read(lengthThen(len).toDataInputStream(), max)
                fail("length $len accepted under $max")
            } catch (_: IOException) {
            }
        }
    }

    @Test
    fun keyStringRoundTripsAndRefusesBadText() {
        val key = Key256.randomKey()
        val text = key.toString()
        assertEquals(key, Key256(text))
        // Key text must not contain '/', '+', '=' or a backslash.
        assertFalse(text.any { it in "/+=\\" })
        assertEquals(key, Key256.read(key.serialize().toDataInputStream()))
        // Both text with invalid characters and a valid key string with its first two characters
        // removed must throw IllegalArgumentException.
        for (bad in listOf("not base64!", Key256(ByteArray(32)).toString().drop(2))) {
            try {
                Key256(bad)
                fail("accepted $bad")
            } catch (_: IllegalArgumentException) {
            }
        }
    }
}
