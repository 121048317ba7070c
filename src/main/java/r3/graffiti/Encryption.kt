/*
 * Encrypts content metadata for one recipient. The metadata is sealed under a key derived from the
 * master password. The master password is then sealed under a shared secret from the recipient.
 * The author signs both ciphertexts with the parties, the point and the file hash. All parts are
 * returned together in one EncryptedContentMetaData.
 */
package r3.graffiti

import java.security.spec.ECPoint
import r3.content.ContentMeta
import r3.encryption.aesGcmEncrypt
import r3.encryption.deriveSubPassword
import r3.io.serialize
import r3.pke.ContentKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.Password256
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.Signature
import r3.pke.encodeCompressedPoint

fun ContentMeta.encrypt(
        author: Identity,
        recipient: Peer,
        encryptedFileHash: ContentKey,
        masterPass: Password256
): EncryptedContentMetaData {
    val metaEncryptionKey = deriveSubPassword(masterPass, "meta-aead-key")
    // Author key, recipient key and encrypted file hash are bound as associated data, so
    // decryption fails if the ciphertext is paired with another party or file.
    val associatedData = author.key.arr + recipient.key.arr + encryptedFileHash.arr
    val encryptedMeta = aesGcmEncrypt(metaEncryptionKey.arr, this.serialize(), associatedData)
    val (ephemeralPoint: ECPoint, sharedSecret: ByteArray) = recipient.createShared()
    // seal the master password with the shared secret
    val sealedMasterPass = aesGcmEncrypt(sharedSecret, masterPass.arr, author.key.arr + recipient.key.arr + encodeCompressedPoint(ephemeralPoint))
    val signature = author.signMeta(recipient, ephemeralPoint, sealedMasterPass, encryptedFileHash, encryptedMeta)
    return EncryptedContentMetaData(encryptedMeta, PeerKey(author.key.arr), IdentityKey(recipient.key.arr),
            ephemeralPoint, sealedMasterPass,encryptedFileHash, signature)
}
