package r3.math

import java.math.BigInteger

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

                    val m = Matrix.getMaximal(5, m3, *divisors)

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
