/*
 * A challenge message pairing a nonce with an ephemeral P-521 public point. It is written as type
 * tag, nonce block, then the point's fixed-size compressed encoding.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.spec.ECPoint

import r3.io.Writable
import r3.pke.P521_COMPRESSED_POINT_BYTES
import r3.pke.decodeCompressedPoint
import r3.pke.encodeCompressedPoint
import r3.pke.validateCurvePoint
import r3.source.BlockWritable
import r3.source.StringWritable

class ChallengeMessage(
	val nonce: ByteArray,
	val ephemeralDhPublic: ECPoint,
) : Writable {
	companion object {
		val type = "challenge"
		fun read(dis: DataInputStream): ChallengeMessage {
			val type = StringWritable.read(dis).str
			if (type != this.type) error("Invalid message type: $type")
			val nonce = BlockWritable.read(dis, 64).arr
			// Compressed P-521 point
			val point = ByteArray(P521_COMPRESSED_POINT_BYTES)
			dis.readFully(point)
			// A bad encoding is turned into an IOException, so callers treat it like other stream
			// read failures.
			val ephemeralDhPublic = try {
				decodeCompressedPoint(point)
			} catch (e: IllegalArgumentException) {
				throw IOException("Invalid ephemeral P-521 point in ChallengeMessage: ${e.message}", e)
			}
			return ChallengeMessage(nonce, ephemeralDhPublic)
		}
	}

	/**
	 * These checks run for both parsed and locally built messages. A nonce that is not 32 bytes,
	 * or a point that fails validation, stops construction.
	 */
	init {
		require(nonce.size == 32) { "Challenge nonce must be 32 bytes, got ${nonce.size}" }
		validateCurvePoint(ephemeralDhPublic)
	}

	override fun write(dos: DataOutputStream) {
		StringWritable(type).write(dos)
		BlockWritable(nonce).write(dos)
		dos.write(encodeCompressedPoint(ephemeralDhPublic))
	}
}
