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
        pbkdf2Sha256(str.toCharArray(), IDENTITY_SALT, 210000, 32),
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
    private val signPrivateKey: ECPrivateKey by lazy { signSecret.toEcPrivateKey() }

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
        dos.writeByte(2)
        // 66 bytes (528 bits) hold any scalar below the 521-bit order.
        dos.write(dhSecret.toFixedUnsignedBytes(66))
        dos.write(signSecret.toFixedUnsignedBytes(66))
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
            val q = p521Order
            val nMinus1 = q.subtract(BigInteger.ONE)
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
            if (version.toInt() != 2) {
                throw IOException("Unsupported Identity algorithm version: $version")
            }
            val dh = ByteArray(66)
            val sign = ByteArray(66)
            dis.readFully(dh)
            dis.readFully(sign)
            // A scalar outside 1..n-1 gets past the length check but fails init with
            // IllegalArgumentException, not IOException.
            return Identity(BigInteger(1, dh), BigInteger(1, sign))
        }
    }
}
