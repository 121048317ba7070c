package r3.math

import java.math.BigInteger
import java.security.SecureRandom

val ONE: BigInteger = BigInteger.ONE
val TWO: BigInteger = BigInteger.TWO

/** An n x n matrix over GF(p), row-major. */
class Matrix(val n: Int, val p: BigInteger, val data: Array<BigInteger>) {
    operator fun get(row: Int, col: Int) = data[row * n + col]

    operator fun times(other: Matrix): Matrix {
        val out = Array(n * n) { BigInteger.ZERO }
        for (i in 0 until n) for (j in 0 until n) {
            var sum = BigInteger.ZERO
            for (k in 0 until n) sum += this[i, k] * other[k, j]
            out[i * n + j] = sum.mod(p)
        }
        return Matrix(n, p, out)
    }

    fun pow(e: BigInteger): Matrix {
        var result = identity(n, p)
        var base = this
        for (i in 0 until e.bitLength()) {
            if (e.testBit(i)) result *= base
            base *= base
        }
        return result
    }

    fun isIdentity() = data.indices.all { data[it] == if (it / n == it % n) ONE else BigInteger.ZERO }

    companion object {
        fun identity(n: Int, p: BigInteger) = Matrix(n, p, Array(n * n) { if (it / n == it % n) ONE else BigInteger.ZERO })

        /**
         * Draws companion matrices of random monic polynomials until one has order p^n - 1:
         * M^(p^n - 1) is the identity and M^((p^n - 1) / q) is not, for each prime factor q.
         */
        fun getMaximal(n: Int, p: BigInteger, vararg primeFactors: BigInteger): Matrix {
            val order = p.pow(n) - ONE
            val random = SecureRandom()
            while (true) {
                val data = Array(n * n) { BigInteger.ZERO }
                for (i in 1 until n) data[i * n + i - 1] = ONE
                for (i in 0 until n) data[i * n + n - 1] = BigInteger(p.bitLength() + 64, random).mod(p)
                val m = Matrix(n, p, data)
                if (m.pow(order).isIdentity() && primeFactors.none { m.pow(order / it).isIdentity() }) return m
            }
        }
    }
}

@Throws(Exception::class)
fun findM3P(startPrime: BigInteger): Pair<BigInteger, Matrix> {
    var m3 = startPrime

    while (true) {
        // A cheap certainty-10 test screens each candidate before the other two values are
        // computed.
        if (m3.isProbablePrime(10)) {
            // For m3 = 5 this gives a = 31 and b = 2, and both are prime.
            val a = m3*m3 + m3 + ONE
            val b = (m3 - ONE)/TWO

            if (a.isProbablePrime(10) && b.isProbablePrime(10)) {
                // The certainty-100 recheck runs only on triples that passed the quick screen.
                if (m3.isProbablePrime(100) && a.isProbablePrime(100) && b.isProbablePrime(100)) {
                    val divisors = arrayOf(TWO, m3*m3 + m3 + ONE, (m3 - ONE)/TWO)

                    val m = Matrix.getMaximal(3, m3, *divisors)

                    return m3 to m
                }
            }
        }

        // Stepping by two keeps the parity of startPrime and searches downward; the loop only ends
        // through the return.
        m3 -= TWO
    }
}

@Throws(Exception::class)
fun findM5P(startPrime: BigInteger): Pair<BigInteger, Matrix> {
    var m5 = startPrime

    while (true) {
        if (m5.isProbablePrime(10)) {
            // This is m5^4 + m5^3 + m5^2 + m5 + 1; m5 = 5 gives 781 = 11·71, which is rejected.
            val a = m5*m5*m5*m5 + m5*m5*m5 + m5*m5 + m5 + ONE
            val b = (m5 - ONE)/TWO

            if (a.isProbablePrime(10) && b.isProbablePrime(10)) {
                if (m5.isProbablePrime(100) && a.isProbablePrime(100) && b.isProbablePrime(100)) {
                    val divisors = arrayOf(TWO, m5*m5*m5*m5 + m5*m5*m5 + m5*m5 + m5 + ONE, (m5 - ONE)/TWO)

                    val m = Matrix.getMaximal(5, m5, *divisors)

                    return m5 to m
                }
            }
        }

        m5 -= TWO
    }
}
