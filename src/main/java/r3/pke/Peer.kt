/*
 * The public half of an Identity: its DH and signing points. Written as the algorithm byte then both
 * points compressed; verifies SHA512withECDSA signatures and makes ephemeral shared keys that the
 * Identity derives again from the ephemeral point.
 */
package r3.pke

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.spec.ECPoint

import r3.io.Writable
import r3.key.Key256

class Peer(val dhPublic: ECPoint, val signPublic: ECPoint) : Writable {
    val key = PeerKey(computePeerKeyBytes(dhPublic, signPublic))

    /** False for a wrong, malformed or unencodable signature. */
    fun verify(data: ByteArray, sig: Signature): Boolean = try {
        val der = sig.toDerOrNull()
        der != null && java.security.Signature.getInstance("SHA512withECDSA").run {
            initVerify(toEcPublicKey(signPublic))
            update(data)
            verify(der)
        }
    } catch (e: Exception) {
        false
    }

    /** A fresh ephemeral point and the key that Identity.deriveSharedSecretKey(my) gives again. */
    fun createShared(): SharedKey {
        val ephemeral = randomCurveScalar()
        val my = scalarMultiplyG(ephemeral)
        return SharedKey(my, deriveDhSharedKey(ecdhSharedSecret(ephemeral, dhPublic), my, dhPublic))
    }

    override fun write(dos: DataOutputStream) {
        dos.writeByte(P521_ALGO_ID.toInt())
        dos.write(encodeCompressedPoint(dhPublic))
        dos.write(encodeCompressedPoint(signPublic))
    }

    override fun equals(other: Any?): Boolean = other is Peer && key == other.key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = "Peer: $key"

    companion object {
        fun read(dis: DataInputStream): Peer {
            val algo = dis.readByte()
            if (algo != P521_ALGO_ID) throw IOException("Unsupported peer algorithm: $algo")
            val dh = ByteArray(P521_COMPRESSED_POINT_BYTES)
            val sign = ByteArray(P521_COMPRESSED_POINT_BYTES)
            dis.readFully(dh)
            dis.readFully(sign)
            try {
                return Peer(decodeCompressedPoint(dh), decodeCompressedPoint(sign))
            } catch (e: IllegalArgumentException) {
                throw IOException("Invalid peer point: ${e.message}", e)
            }
        }
    }
}

fun getName(key: Key256): String = key.name
