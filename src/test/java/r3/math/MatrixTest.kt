package r3.math

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatrixTest {
    @Test
    fun findM5PGivesAPrimeAndAMatrixOfFullOrder() {
        // 11 fails (11^4+...+1 = 16105 is not prime), 9 is not prime, 7 passes
        val (p, m) = findM5P(BigInteger.valueOf(11))
        assertEquals(BigInteger.valueOf(7), p)
        assertTrue(p.isProbablePrime(50))
        val order = p.pow(5) - ONE
        assertTrue(m.pow(order).isIdentity())
        for (q in listOf(TWO, BigInteger.valueOf(3), BigInteger.valueOf(2801))) {
            assertEquals(BigInteger.ZERO, order.mod(q))
            assertFalse(m.pow(order / q).isIdentity())
        }
    }
}
