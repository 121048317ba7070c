/*
 * Carries a peer's answer to a handshake challenge: its identity, a signature, and relay and
 * bridge flags. The sender signs a transcript built by buildHandshakeTranscript, and the receiver
 * calls isValidFor with the same nonce and ephemeral keys to check it against the peer's key. On
 * the wire, write emits a type tag and then the fields, and read expects them in that same order.
 */
package r3.graffiti

import r3.io.Writable
import r3.pke.Peer
import r3.pke.Signature
import r3.pke.encodeCompressedPoint
import r3.source.StringWritable
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.spec.ECPoint

class ChallengeResponseMessage(
  val peer: Peer,
  val signature: Signature,
  val isRelay: Boolean = false,
  val isBridge: Boolean = false
): Writable {
  /**
   * The signer built the transcript from its own view, so our nonce and our ephemeral key fill its
   * "peer" slots and the sender's key fills the signer slot.
   */
  fun isValidFor(
    ourNonce: ByteArray,
    ourEphemeralPub: ECPoint,
    peerEphemeralPub: ECPoint
  ): Boolean {
    return try {
      val msg = buildHandshakeTranscript(
        ourNonce,
        ourEphemeralPub,
        peerEphemeralPub,
        isRelay,
        isBridge
      )

      peer.verify(msg, signature)
    } catch (e: Exception) {
      // Any exception while building or verifying counts as a failed check rather than
      // propagating.
      false
    }
  }

  /**
   * Field order must match read exactly, because neither side writes field names.
   */
  override fun write(dos: DataOutputStream) {
    StringWritable(type).write(dos)
    peer.write(dos)
    signature.write(dos)
    dos.writeBoolean(isRelay)
    dos.writeBoolean(isBridge)
  }

  companion object {
    val type: String = "challenge_response"

    fun buildHandshakeTranscript(
      peerNonce: ByteArray,
      peerEphemeralPub: ECPoint,
      signerEphemeralPub: ECPoint,
      isRelay: Boolean,
      isBridge: Boolean
    ): ByteArray {
      val baos = ByteArrayOutputStream()
      DataOutputStream(baos).use { dos ->
        dos.write("graffiti-p521-handshake".toByteArray())
        dos.write(peerNonce)
        dos.write(encodeCompressedPoint(peerEphemeralPub))
        dos.write(encodeCompressedPoint(signerEphemeralPub))
        // The flags are inside the signed bytes, so changing isRelay or isBridge after signing
        // makes verification fail.
        dos.writeBoolean(isRelay)
        dos.writeBoolean(isBridge)
      }
      return baos.toByteArray()
    }

    fun read(dis: DataInputStream): ChallengeResponseMessage {
      val type = StringWritable.read(dis).str

      // check throws IllegalStateException before any later field is consumed.
      check(type == Companion.type) { "Invalid message type: $type" }

      val peer = Peer.read(dis)
      val signature = Signature.read(dis)
      val isRelay = dis.readBoolean()
      val isBridge = dis.readBoolean()

      return ChallengeResponseMessage(
        peer,
        signature,
        isRelay,
        isBridge
      )
    }
  }
}
