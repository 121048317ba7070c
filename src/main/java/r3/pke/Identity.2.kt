/*
 * Implements secp521r1 (P-521) arithmetic and encodings for identity keys. Curve parameters are
 * loaded once from the JCA provider. Points are validated and converted to and from a 67-byte
 * compressed form, and generator multiples are computed with Jacobian double-and-add. Key
 * agreement runs through JCA ECDH, whose secret is padded to 66 bytes and then passed, salted with
 * both compressed public points, to hkdfSha256. The same compressed encodings feed the peer-key
 * hash and the meta signing transcript, so changing the encoding changes every derived key and
 * transcript.
 */
package r3.pke

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import r3.encryption.hkdfSha256
import r3.hash.hash256
import r3.util.srnd

const val IDENTITY_PBKDF2_ITERATIONS = 210000
const val P521_ALGO_ID: Byte = 2
/**
 * One prefix byte plus a 66-byte X coordinate; 66 bytes is the smallest whole-byte size that holds
 * a 521-bit value.
 */
const val P521_COMPRESSED_POINT_BYTES = 67
const val P521_COORDINATE_BYTES = 66
/**
 * Equals twice the coordinate size.
 */
const val P521_SIGNATURE_BYTES = 132

/**
 * Lazy, so the provider lookup happens on first use; every curve constant below is read from this
 * one spec.
 */
val p521Spec by lazy {
    AlgorithmParameters.getInstance("EC").run {
        init(ECGenParameterSpec("secp521r1"))
        getParameterSpec(ECParameterSpec::class.java)
    }
}

val p521Prime: BigInteger by lazy {
    (p521Spec.curve.field as ECFieldFp).p
}

val p521A: BigInteger by lazy { p521Spec.curve.a }

val p521B: BigInteger by lazy { p521Spec.curve.b }

val p521Order: BigInteger by lazy { p521Spec.order }

val p521Generator: ECPoint by lazy { p521Spec.generator }

/**
 * toByteArray adds a leading zero sign byte when the top bit is set, so that byte is stripped and
 * the rest is left-padded with zeros. For example, 255 gives raw [0x00, 0xFF], trimmed to [0xFF],
 * and the output is 65 zero bytes then 0xFF. Zero gives raw [0x00], which is kept because its size
 * is 1, so the output is all zeros.
 */
fun BigInteger.toFixedUnsignedBytes(size: Int = P521_COORDINATE_BYTES): ByteArray {
    require(signum() >= 0) { "BigInteger must be non-negative" }

    val encoded = toByteArray().let { raw ->
        if (raw.size > 1 && raw[0].toInt() == 0) raw.copyOfRange(1, raw.size) else raw
    }

    require(encoded.size <= size) { "BigInteger exceeds $size bytes: ${encoded.size}" }

    val out = ByteArray(size)
    System.arraycopy(encoded, 0, out, size - encoded.size, encoded.size)
    return out
}

/**
 * Rejects infinity and any coordinate outside [0, p) before testing y^2 = x^3 + a*x + b mod p. The
 * right side is computed as (x^2 + a)*x + b.
 */
fun isValidCurvePoint(point: ECPoint): Boolean {
    if (point == ECPoint.POINT_INFINITY) return false
    val x = point.affineX
    val y = point.affineY
    val p = p521Prime
    if (x < BigInteger.ZERO || x >= p || y < BigInteger.ZERO || y >= p) return false
    val lhs = y.multiply(y).mod(p)
    val rhs = x.multiply(x).mod(p).add(p521A).multiply(x).add(p521B).mod(p)
    return lhs == rhs
}

/**
 * Turns a failed check into IllegalArgumentException through require, so callers stop before using
 * a bad point.
 */
fun validateCurvePoint(point: ECPoint) {
    require(isValidCurvePoint(point)) { "Point is not a valid point on secp521r1" }
}

fun encodeCompressedPoint(point: ECPoint): ByteArray {
    validateCurvePoint(point)
    val out = ByteArray(1 + P521_COORDINATE_BYTES)
    // The prefix records only the parity of y: 0x02 for even and 0x03 for odd.
    // decodeCompressedPoint uses it to pick between the two roots.
    out[0] = if (point.affineY.testBit(0)) 0x03.toByte() else 0x02.toByte()
    val xBytes = point.affineX.toFixedUnsignedBytes()
    System.arraycopy(xBytes, 0, out, 1, xBytes.size)
    return out
}

/**
 * P-521's prime is 2^521 - 1, which is 3 mod 4, so raising a quadratic residue to (p+1)/4 yields
 * one of its square roots.
 */
private val p521SqrtExp: BigInteger by lazy {
    p521Prime.add(BigInteger.ONE).shiftRight(2)
}

fun decodeCompressedPoint(bytes: ByteArray): ECPoint {
    require(bytes.size == P521_COMPRESSED_POINT_BYTES) {
        "Compressed P-521 point must be $P521_COMPRESSED_POINT_BYTES bytes, got ${bytes.size}"
    }

    val prefix = bytes[0].toInt() and 0xFF
    require(prefix == 0x02 || prefix == 0x03) {
        "Invalid compressed point prefix: 0x${prefix.toString(16)}"
    }

    val p = p521Prime
    val x = BigInteger(1, bytes.copyOfRange(1, bytes.size))
    require(x < p) { "Point X coordinate out of field range" }

    val xx = x.multiply(x).mod(p)
    val ySq = xx.add(p521A).multiply(x).add(p521B).mod(p)
    // When ySq is not a square, modPow still returns a value, and only the check below catches it.
    val y = ySq.modPow(p521SqrtExp, p)

    require(y.multiply(y).mod(p) == ySq) { "Point is not on secp521r1 curve" }

    val shouldBeOdd = prefix == 0x03
    // Because p is odd, y and p - y have opposite parity, so swapping to p - y gives the root
    // whose parity matches the prefix.
    val yAdjusted = if (y.testBit(0) != shouldBeOdd) {
        p.subtract(y)
    } else {
        y
    }

    return ECPoint(x, yAdjusted)
}

fun randomCurveScalar(): BigInteger {
    val n = p521Order
    // Sample 640 bits and reduce modulo n-1, then add 1.
    val wide = BigInteger(1, srnd.getByteArray(80))
    // The 80 random bytes give 640 bits. Reducing mod n-1 gives 0..n-2, and adding 1 yields
    // 1..n-1, which is exactly the range scalarMultiplyG accepts.
    return wide.mod(n.subtract(BigInteger.ONE)).add(BigInteger.ONE)
}

/**
 * In Jacobian coordinates a Z of zero represents the point at infinity; X and Y are set to 1 here.
 */
private val JACOBIAN_INFINITY = JacobianPoint(BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

/**
 * A Jacobian (X, Y, Z) stands for the affine point (X/Z^2, Y/Z^3). A Y of zero means a vertical
 * tangent, so doubling returns infinity.
 */
private fun jacobianDouble(pt: JacobianPoint): JacobianPoint {
    if (pt.isInfinity || pt.y.signum() == 0) return JACOBIAN_INFINITY

    val p = p521Prime
    val yy = pt.y.multiply(pt.y).mod(p)            // Y^2
    val s = pt.x.multiply(yy).shiftLeft(2).mod(p)  // S = 4*X*Y^2

    val zz = pt.z.multiply(pt.z).mod(p)            // Z^2
    val zzzz = zz.multiply(zz).mod(p)              // Z^4

    val m = pt.x.multiply(pt.x)
        .multiply(BigInteger.valueOf(3))
        .add(p521A.multiply(zzzz))
        .mod(p)                                     // M = 3*X^2 + a*Z^4

    val newX = m.multiply(m)
        .subtract(s.shiftLeft(1))
        .mod(p)                                     // X3 = M^2 - 2*S

    // Shifting left by 3 multiplies Y^4 by 8.
    val yyyy8 = yy.multiply(yy).mod(p).shiftLeft(3)
    val newY = m.multiply(s.subtract(newX))
        .subtract(yyyy8)
        .mod(p)                                     // Y3 = M*(S - X3) - 8*Y^4

    val newZ = pt.y.multiply(pt.z).shiftLeft(1).mod(p)  // Z3 = 2*Y*Z

    return JacobianPoint(newX, newY, newZ)
}

private fun jacobianAdd(p1: JacobianPoint, p2: JacobianPoint): JacobianPoint {
    if (p1.isInfinity) return p2
    if (p2.isInfinity) return p1

    val p = p521Prime

    // U1 = X1*Z2^2, U2 = X2*Z1^2, S1 = Y1*Z2^3, S2 = Y2*Z1^3
    val z1z1 = p1.z.multiply(p1.z).mod(p)
    val z2z2 = p2.z.multiply(p2.z).mod(p)
    val u1 = p1.x.multiply(z2z2).mod(p)
    val u2 = p2.x.multiply(z1z1).mod(p)
    val s1 = p1.y.multiply(p2.z).mod(p).multiply(z2z2).mod(p)
    val s2 = p2.y.multiply(p1.z).mod(p).multiply(z1z1).mod(p)

    // Equal U values mean equal affine x. Equal S values then mean the same point, which must be
    // doubled because the addition formula divides by H = 0. Differing S means P + (-P), which is
    // infinity.
    if (u1 == u2) {
        return if (s1 == s2) jacobianDouble(p1)
        else JACOBIAN_INFINITY
    }

    val h = u2.subtract(u1).mod(p)
    val r = s2.subtract(s1).mod(p)
    val hh = h.multiply(h).mod(p)
    val hhh = h.multiply(hh).mod(p)
    val v = u1.multiply(hh).mod(p)

    val newX = r.multiply(r)
        .subtract(hhh)
        .subtract(v.shiftLeft(1))
        .mod(p)

    val newY = r.multiply(v.subtract(newX))
        .subtract(s1.multiply(hhh))
        .mod(p)

    val newZ = h.multiply(p1.z).mod(p)
        .multiply(p2.z).mod(p)

    return JacobianPoint(newX, newY, newZ)
}

/**
 * Uses right-to-left binary multiplication: base runs through G, 2G, 4G, and so on, and each set
 * bit i adds 2^i*G. For scalar 5 (binary 101), G is added at i = 0 and 4G at i = 2, giving 5G.
 * Looping over the order's bit length covers every bit, because scalar < n.
 */
fun scalarMultiplyG(scalar: BigInteger): ECPoint {
    require(scalar >= BigInteger.ONE && scalar < p521Order) { "Scalar out of range" }
    var base = JacobianPoint(
        p521Generator.affineX,
        p521Generator.affineY,
        BigInteger.ONE
    )
    var result = JACOBIAN_INFINITY

    val bits = p521Order.bitLength()
    for (i in 0 until bits) {
        if (scalar.testBit(i)) {
            result = jacobianAdd(result, base)
        }
        base = jacobianDouble(base)
    }

    require(!result.isInfinity) { "Scalar multiplication resulted in point at infinity" }

    // Convert from Jacobian to affine: x_aff = X/Z^2, y_aff = Y/Z^3
    val p = p521Prime
    // A single modular inversion at the end replaces the per-step inversions that affine
    // arithmetic would need.
    val zInv = result.z.modInverse(p)
    val zInv2 = zInv.multiply(zInv).mod(p)
    val zInv3 = zInv2.multiply(zInv).mod(p)
    val affineX = result.x.multiply(zInv2).mod(p)
    val affineY = result.y.multiply(zInv3).mod(p)
    val point = ECPoint(affineX, affineY)
    // Re-validates the affine result before returning it.
    validateCurvePoint(point)
    return point
}

fun toEcPrivateKey(scalar: BigInteger): ECPrivateKey {
    val keyFactory = KeyFactory.getInstance("EC")
    return keyFactory.generatePrivate(ECPrivateKeySpec(scalar, p521Spec)) as ECPrivateKey
}

fun toEcPublicKey(point: ECPoint): ECPublicKey {
    validateCurvePoint(point)
    val keyFactory = KeyFactory.getInstance("EC")
    return keyFactory.generatePublic(ECPublicKeySpec(point, p521Spec)) as ECPublicKey
}

/**
 * The peer point is validated before the JCA calls. Re-parsing the raw secret as unsigned and
 * re-padding it guarantees exactly 66 bytes whatever length the provider returns, which
 * deriveDhSharedKey requires.
 */
fun ecdhSharedSecret(privateScalar: BigInteger, peerPoint: ECPoint): ByteArray {
    validateCurvePoint(peerPoint)
    val keyAgreement = KeyAgreement.getInstance("ECDH")
    keyAgreement.init(toEcPrivateKey(privateScalar))
    keyAgreement.doPhase(toEcPublicKey(peerPoint), true)
    val raw = keyAgreement.generateSecret()

    val fixed = BigInteger(1, raw).toFixedUnsignedBytes(P521_COORDINATE_BYTES)
    require(fixed.any { it != 0.toByte() }) { "ECDH produced all-zero shared secret" }

    return fixed
}

/**
 * Compares bytes lexicographically as unsigned values, and when one array is a prefix of the other
 * the shorter one sorts first. For [0x80] vs [0x7F] the result is 128 - 127 = 1, whereas a signed
 * byte comparison would rank 0x80 lower.
 */
fun compareUnsignedBytes(a: ByteArray, b: ByteArray): Int {
    val n = minOf(a.size, b.size)
    for (i in 0 until n) {
        val ai = a[i].toInt() and 0xFF
        val bi = b[i].toInt() and 0xFF
        if (ai != bi) return ai - bi
    }
    return a.size - b.size
}

// Hashes a domain tag followed by the DH public key and the signing public key
// (both 67-byte P-521 compressed points) into the peer key material.
fun computePeerKeyBytes(dhPublic: ECPoint, signPublic: ECPoint): ByteArray {
    // The stream grows as needed. The input order is tag, DH key, then signing key, so swapping
    // the two points yields a different hash.
    val buf = ByteArrayOutputStream(158)
    buf.write("graffiti-p521-peer-key".toByteArray())
    buf.write(encodeCompressedPoint(dhPublic))
    buf.write(encodeCompressedPoint(signPublic))
    return buf.toByteArray().hash256()
}

/**
 * Derives a 32-byte key from the ECDH shared secret via HKDF-SHA256,
 * bound to eph_compressed || static_compressed and the info label.
 */
fun deriveDhSharedKey(
    sharedSecretBytes: ByteArray,
    ephemeralPublic: ECPoint,
    staticPublic: ECPoint,
    info: String = "graffiti-p521-dh-kek"
): ByteArray {
    // Accepts only the exact 66-byte form that ecdhSharedSecret produces.
    require(sharedSecretBytes.size == P521_COORDINATE_BYTES) {
        "Invalid ECDH shared secret size: ${sharedSecretBytes.size}"
    }
    // The salt is ephemeral then static, so both sides must pass the points in the same roles.
    // encodeCompressedPoint also rejects either point if it is not on the curve.
    val salt = encodeCompressedPoint(ephemeralPublic) + encodeCompressedPoint(staticPublic)
    return sharedSecretBytes.hkdfSha256(salt, info.toByteArray(), 32)
}

/**
 * Build the meta sign transcript.
 * Format: domain tag || author || recipient ||
 *         compressed_ePub(67) || ePass.size(4) || ePass ||
 *         contentKey || eMeta.size(4) || eMeta
 */
fun buildMetaSignTranscript(
    author: PeerKey,
    recipient: IdentityKey,
    my: ECPoint,
    ePass: ByteArray,
    contentKey: ContentKey,
    eMeta: ByteArray
): ByteArray =
    ByteArrayOutputStream().also { bao ->
        DataOutputStream(bao).use { dos ->
            dos.write("graffiti-p521-emeta".toByteArray())
            dos.write(author.arr)
            dos.write(recipient.arr)
            // Encoding validates this point and throws before the transcript is finished if it is
            // off the curve.
            dos.write(encodeCompressedPoint(my))
            // writeInt emits a 4-byte big-endian length, so bytes cannot move between ePass and
            // the following field without changing the transcript.
            dos.writeInt(ePass.size)
            dos.write(ePass)
            dos.write(contentKey.arr)
            dos.writeInt(eMeta.size)
            dos.write(eMeta)
        }
    }.toByteArray()
