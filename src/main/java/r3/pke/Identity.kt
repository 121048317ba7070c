/*
 * Holds a long-term identity made of two P-521 private scalars, one for ECDH key agreement and one
 * for ECDSA signing, and derives both public points and a 256-bit key from them when it is built.
 * The scalars come from randomness, from a password run through PBKDF2 and then HKDF, or straight
 * from a seed through HKDF. The signing methods stream bytes into SHA512withECDSA with a lazily
 * built private key. The ECDH method mixes the raw shared secret with both points. Serialization
 * writes a version byte and both scalars at fixed width, and read reverses it and checks the range
 * again through the primary constructor.
 */
package r3.pke

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECPoint
import kotlin.text.Charsets

import r3.encryption.hkdfSha256
import r3.encryption.pbkdf2Sha256
import r3.io.Writable
import java.io.ByteArrayOutputStream
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECFieldFp
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec
import javax.crypto.KeyAgreement
import r3.hash.hash256
import r3.util.srnd

/**
 * A master identity, bundling one P-521 scalar used for ECDH ([dhSecret]) and an independent
 * P-521 scalar used for ECDSA signing ([signSecret]).
 *
 * [key] is computed from both public points.
 */
class Identity(
    val dhSecret: BigInteger,
    val signSecret: BigInteger,
) : Writable {

    /**
     * Runs before the property initializers below, because Kotlin runs init blocks and
     * initializers in source order, so no point is computed from a zero or out-of-range scalar.
     */
    init {
        require(dhSecret >= BigInteger.ONE && dhSecret < p521Order) { "dhSecret out of P-521 scalar range" }
        require(signSecret >= BigInteger.ONE && signSecret < p521Order) { "signSecret out of P-521 scalar range" }
    }

    val dhPublic: ECPoint = scalarMultiplyG(dhSecret)
    val signPublic: ECPoint = scalarMultiplyG(signSecret)
    /**
     * Must follow dhPublic and signPublic, which it reads; equality and hashing depend only on
     * this value.
     */
    val key = IdentityKey(computePeerKeyBytes(dhPublic, signPublic))

    /** Generates a fresh identity from two random curve scalars. */
    constructor() : this(randomCurveScalar(), randomCurveScalar())

    /**
     * Deterministic identity derived from [str] via PBKDF2-SHA256 (210 000 iterations, fixed salt).
     * Both scalars are then HKDF-expanded from the PBKDF2 output under distinct labels.
     */
    constructor(str: String) : this(
        pbkdf2Sha256(str.toCharArray(), IDENTITY_SALT, IDENTITY_PBKDF2_ITERATIONS, 32),
    )

    /**
     * Expands [seed] into two P-521 scalars via HKDF-SHA256, under the `dh-secret` and
     * `sign-secret` labels.
     */
    constructor(seed: ByteArray) : this(
        deriveSecretFromSeed(seed, "dh-secret"),
        deriveSecretFromSeed(seed, "sign-secret"),
    )

    /**
     * Built on the first sign call and reused after that, so identities that only do ECDH never
     * create a signing key object.
     */
    private val signPrivateKey: ECPrivateKey by lazy { toEcPrivateKey(signSecret) }

    /**
     * Signs the contents of [istream] with `SHA512withECDSA` and decodes the DER-encoded
     * result into a [Signature].
     */
    fun sign(istream: InputStream): Signature {
        val sig = java.security.Signature.getInstance("SHA512withECDSA")
        sig.initSign(signPrivateKey)
        val buffer = ByteArray(8192)
        var read = istream.read(buffer)
        // A read of 0 bytes is skipped and reading goes on; only -1 (end of stream) stops the
        // loop.
        while (read >= 0) {
            if (read > 0) sig.update(buffer, 0, read)
            read = istream.read(buffer)
        }
        val der = sig.sign()
        return Signature.fromDer(der)
    }

    /** Convenience overload for [sign] when the content is already in memory. */
    fun sign(arr: ByteArray): Signature = sign(arr.inputStream())

    /**
     * Signs the metadata transcript built from this identity's key, the recipient's key, [my],
     * [ePass], [contentKey] and [eMeta].
     */
    fun signMeta(to: Peer, my: ECPoint, ePass: ByteArray, contentKey: ContentKey, eMeta: ByteArray): Signature {
        // The transcript binds this identity's key and the recipient's key to the ephemeral point
        // and the encrypted payloads, so a signature cannot be moved to another sender, recipient
        // or message.
        val transcript = buildMetaSignTranscript(PeerKey(key.arr), IdentityKey(to.key.arr), my, ePass, contentKey, eMeta)
        return sign(transcript)
    }

    fun asPeer(): Peer = Peer(dhPublic, signPublic)

    /** ECDH between [dhSecret] and the point [my], followed by [deriveDhSharedKey]. */
    fun deriveSharedSecretKey(my: ECPoint): ByteArray {
        val rawShared = ecdhSharedSecret(dhSecret, my)
        // Passing my and dhPublic in with the raw secret ties the derived key to both points of
        // the exchange, not just to the shared x value.
        return deriveDhSharedKey(rawShared, my, dhPublic)
    }

    /**
     * Writes this Identity to [dos].
     * Framing: `version` (1 byte, value `0x02`) followed by both scalars, each fixed 66 bytes.
     */
    override fun write(dos: DataOutputStream) {
        // Must stay equal to the version that read accepts, or written identities can no longer be
        // loaded.
        dos.writeByte(P521_ALGO_ID.toInt())
        // 66 bytes (528 bits) hold any scalar below the 521-bit order.
        dos.write(dhSecret.toFixedUnsignedBytes(P521_COORDINATE_BYTES))
        dos.write(signSecret.toFixedUnsignedBytes(P521_COORDINATE_BYTES))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Identity
        return this.key == other.key
    }

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "Identity: $key"

    companion object {
        /**
         * Changing this salt changes every identity derived from a string.
         */
        private val IDENTITY_SALT = "graffiti-p521-identity-seed".toByteArray(Charsets.UTF_8)

        /**
         * Derives a P-521 scalar from [seed] under the given [domain] label using HKDF-SHA256.
         * We request 80 bytes (640 bits) of key material, reduce it mod `n-1`, and shift into
         * `[1, n-1]` to guarantee the result is a valid non-zero scalar in the P-521 group order.
         */
        private fun deriveSecretFromSeed(seed: ByteArray, domain: String): BigInteger {
            // The 80 bytes (640 bits) are far more than the 521-bit order, which keeps the bias
            // from the reduction below very small.
            val okm = hkdfSha256(seed, "graffiti-p521-id".toByteArray(Charsets.UTF_8), domain.toByteArray(Charsets.UTF_8), 80)
            val nMinus1 = p521Order.subtract(BigInteger.ONE)
            // mod(n-1) gives a value in 0..n-2 and adding 1 moves it into 1..n-1, the range init
            // requires; for example, a value equal to n-1 reduces to 0 and becomes 1.
            return BigInteger(1, okm).mod(nMinus1).add(BigInteger.ONE)
        }

        /**
         * Reads an Identity from this stream.
         * @throws IOException on invalid format or truncated stream
         */
        fun read(dis: DataInputStream): Identity {
            val version = dis.readByte()
            if (version != P521_ALGO_ID) {
                throw IOException("Unsupported Identity algorithm version: $version")
            }
            val dh = ByteArray(P521_COORDINATE_BYTES)
            val sign = ByteArray(P521_COORDINATE_BYTES)
            dis.readFully(dh)
            dis.readFully(sign)
            // A scalar outside 1..n-1 gets past the length check but fails init with
            // IllegalArgumentException, not IOException.
            return Identity(BigInteger(1, dh), BigInteger(1, sign))
        }
    }
}

/*
 * Implements secp521r1 (P-521) arithmetic and encodings for identity keys. Curve parameters are
 * loaded once from the JCA provider. Points are validated and converted to and from a 67-byte
 * compressed form, and generator multiples are computed with Jacobian double-and-add. Key
 * agreement runs through JCA ECDH, whose secret is padded to 66 bytes and then passed, salted with
 * both compressed public points, to hkdfSha256. The same compressed encodings feed the peer-key
 * hash and the meta signing transcript, so changing the encoding changes every derived key and
 * transcript.
 */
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
    return hkdfSha256(sharedSecretBytes, salt, info.toByteArray(), 32)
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
