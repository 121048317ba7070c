/*
 * Holds a projective curve point as x, y, z; a zero z means infinity.
 */
package r3.pke

import java.math.BigInteger

data class JacobianPoint(val x: BigInteger, val y: BigInteger, val z: BigInteger) {
    val isInfinity: Boolean
        get() = z.signum() == 0
}
