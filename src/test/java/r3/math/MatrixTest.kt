/*
 * Checks that findM3P and findM5P return the first passing prime at or below the given start, with
 * an n×n matrix whose multiplicative order is exactly p^n − 1.
 */
package r3.math

import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatrixTest {
    /**
     * The order is exactly p^n − 1 when m^(p^n−1) is the identity but m^((p^n−1)/q) is not, for
     * each prime q; factors must list every distinct prime factor.
     */
    private fun assertFullOrder(p: BigInteger, m: Matrix, n: Int, factors: List<Long>) {
        assertTrue(p.isProbablePrime(50))
        assertEquals(n, m.n)
        val order = p.pow(n) - ONE
        assertTrue(m.pow(order).isIdentity())
        for (q in factors.map { BigInteger.valueOf(it) }) {
            assertEquals(BigInteger.ZERO, order.mod(q))
            assertFalse(m.pow(order / q).isIdentity())
        }
    }

    @Test
    fun findM3PAndFindM5PGiveAPrimeAndAMatrixOfFullOrder() {
        // 11 fails (11^4+...+1 = 16105 is not prime), 9 is not prime, 7 passes
        val (p5, m5) = findM5P(BigInteger.valueOf(11))
        assertEquals(BigInteger.valueOf(7), p5)
        // 7^5 − 1 = 16806 = 2 · 3 · 2801.
        assertFullOrder(p5, m5, 5, listOf(2, 3, 2801))
        // 7 fails (7^2+7+1 = 57 is not prime), 5 passes: 5^3 - 1 = 124 = 2^2 * 31
        val (p3, m3) = findM3P(BigInteger.valueOf(7))
        assertEquals(BigInteger.valueOf(5), p3)
        assertFullOrder(p3, m3, 3, listOf(2, 31))
    }
}
