/*
 * Holds one encrypted, signed metadata record for content sent from an author peer to a recipient
 * identity. The recipient derives a shared secret from the ephemeral point my and unwraps ePass
 * into a password. From that password it derives one key for the metadata and another for the
 * content stream. verify checks the author's signature over all fields, and the source checks
 * compare contentKey with the hash of the content bytes.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.spec.ECPoint
import r3.content.ContentMeta
import r3.encryption.aesGcmDecrypt
import r3.encryption.constantTimeEquals
import r3.encryption.deriveSubPassword
import r3.hash.hash256
import r3.io.Writable
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.pke.ContentKey
import r3.pke.EncryptSource
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.P521_COMPRESSED_POINT_BYTES
import r3.pke.Password256
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.Signature
import r3.pke.buildMetaSignTranscript
import r3.pke.decodeCompressedPoint
import r3.pke.encodeCompressedPoint
import r3.pke.name
import r3.pke.isValidCurvePoint
import r3.source.BlockWritable
import r3.source.Source

class EncryptedContentMetaData(
    val eMeta: ByteArray,
    val author: PeerKey,
    val recipient: IdentityKey,
    val my: ECPoint,
    val ePass: ByteArray,
    val contentKey: ContentKey,
    val sign: Signature
): Writable {
    /**
     * The key is the hash of the serialized signature, so records with identical signatures share
     * one key.
     */
    val key = EncryptedMetaKey(hash256(sign.serialize()))

    fun toHeader(contentLength: Long = 0) = EncryptedContentHeader(key, author, recipient, contentLength)

    companion object {
        fun read(dis: DataInputStream): EncryptedContentMetaData {
            val author = PeerKey.read(dis)
            val recipient = IdentityKey.read(dis)

            // P-521 圧縮点 (67B 固定長)
            val pointBytes = ByteArray(P521_COMPRESSED_POINT_BYTES)
            // The point has no length prefix, so exactly 67 bytes are consumed; a bad encoding
            // becomes an IOException carrying the decoder's message.
            dis.readFully(pointBytes)
            val my = try {
                decodeCompressedPoint(pointBytes)
            } catch (e: IllegalArgumentException) {
                IOException("Invalid P-521 ephemeral point in EncryptedContentMetaData: ${e.message}", e).let { throw it }
            }

            val ePass = BlockWritable.read(dis, 256).arr
            val contentKey = ContentKey.read(dis)
            val sign = Signature.read(dis)
            // eMeta is read last, although it is the first constructor argument, to match the
            // order in write.
            val eMeta = BlockWritable.read(dis, 1024 * 1024).arr

            return EncryptedContentMetaData(eMeta, author, recipient, my, ePass, contentKey, sign)
        }
    }

    fun decrypt(identity: Identity): Pair<ContentMeta, Password256> {
        // A mismatch throws IllegalStateException before any key derivation.
        if (identity.key != recipient) {
            error("The recipient key doesn't match the supplied identity key")
        }
        val passroot = identity.deriveSharedSecretKey(my)

        // This AAD binds the wrapped password to author, recipient and the compressed ephemeral
        // point, so changing any of them makes the GCM decrypt fail.
        val aad_pass = author.arr + recipient.arr + encodeCompressedPoint(my)
        val pass = Password256(aesGcmDecrypt(passroot, ePass, aad_pass))

        val aeskey = deriveSubPassword(pass, "meta-aead-key").arr
        // The metadata AAD includes contentKey, which ties the metadata to the content hash
        // checked against the source.
        val aad_meta = author.arr + recipient.arr + contentKey.arr
        val metaBytes = aesGcmDecrypt(aeskey, this.eMeta, aad_meta)

        // A separate label gives the stream key, so it differs from the metadata key even though
        // both come from pass.
        val streamPass = deriveSubPassword(pass, "content-stream-key")

        return Pair(ContentMeta.read(metaBytes.toDataInputStream()), streamPass)
    }

    fun verify(peer: Peer): Boolean {
        if (peer.key != author) {
            return false
        }
        // Points that are not on the curve are rejected before any signature work.
        if (!isValidCurvePoint(my)) {
            return false
        }
        val transcript = buildMetaSignTranscript(
            author = author,
            recipient = recipient,
            my = my,
            ePass = ePass,
            contentKey = contentKey,
            eMeta = eMeta
        )
        // The transcript covers every field except sign itself, so the signature also covers
        // ePass, contentKey and eMeta.
        return peer.verify(transcript, sign)
    }

    fun decryptStream(identity: Identity, contentSource: Source): InputStream {
        // Only the stream key is used, and failures inside decrypt propagate to the caller.
        val decryptedMeta = decrypt(identity)
        val streamPass = decryptedMeta.second

        val eSrc = EncryptSource(streamPass, contentSource)
        return eSrc.createInputStream()
    }

    /**
     * Needs no Identity: it checks the signature and then the ciphertext hash, logging any read
     * error and returning false.
     */
    fun verifyCiphertext(peer: Peer, contentSource: Source): Boolean {
        if (!verify(peer)) {
            log("verify failed: author signature invalid for ${author.name}")
            return false
        }

        return try {
            val actualHash = hash256(contentSource)
            val ok = constantTimeEquals(contentKey.arr, actualHash)

            if (!ok) {
                log("verify failed: ciphertext hash mismatch for ${key.name}")
            }

            ok
        } catch (e: Throwable) {
            log("verify failed with exception for ${key.name}: ${e::class.java.simpleName}: ${e.message}")
            false
        }
    }

    fun verify(peer: Peer, contentSource: Source, identity: Identity): Boolean {
        if (!verify(peer)) {
            log("verify failed: author signature invalid for ${author.name}")
            return false
        }

        try {
            val actualHash = hash256(contentSource)
            if (!constantTimeEquals(contentKey.arr, actualHash)) {
                log("verify failed: ciphertext hash mismatch for ${key.name}")
                return false
            }

            // Decryption runs only after the hash matches; any failure here, including a recipient
            // mismatch, is caught below and returns false.
            val decryptedMeta = decrypt(identity)
            val contentMeta = decryptedMeta.first

            val actualLength = contentSource.length
            log("verify content for ${key.name}: expected length=${contentMeta.length}, file size=${actualLength}")

            // The length in the decrypted metadata must equal contentSource.length exactly:
            // metadata saying 1000 against a 1016-byte source fails.
            if (actualLength != contentMeta.length) {
                log("verify failed: file length mismatch! expected=${contentMeta.length}, actual=${actualLength}")
                return false
            }

            log("verify succeeded for ${key.name}")
            return true
        } catch (e: Throwable) {
            // デバッグ: 例外が発生した場合はログに出力
            log("verify failed with exception for ${key.name}: ${e::class.java.simpleName}: ${e.message}")
            return false
        }
    }

    override fun write(dos: DataOutputStream) {
        author.write(dos)
        recipient.write(dos)

        val pointBytes = encodeCompressedPoint(my)
        // Written raw with no length prefix, since read expects exactly 67 bytes.
        dos.write(pointBytes) // 固定長 67B

        BlockWritable(ePass).write(dos)
        contentKey.write(dos)
        sign.write(dos)
        BlockWritable(eMeta).write(dos)
    }

    /**
     * Leaves out the encrypted byte arrays, the point and the signature.
     */
    override fun toString(): String = "author: $author, recipient: $recipient, contentKey: $contentKey"
}
