/*
 * Pairs an ECPoint with key bytes, destructurable as (my, key).
 */
package r3.pke

import java.security.spec.ECPoint

class SharedKey(val my: ECPoint, val key: ByteArray) {
    operator fun component1(): ECPoint = my

    operator fun component2(): ByteArray = key
}
