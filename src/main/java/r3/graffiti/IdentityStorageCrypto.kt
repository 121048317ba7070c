package r3.graffiti

/**
 * Contract to encrypt bytes for storage and to decrypt stored bytes back.
 */
interface IdentityStorageCrypto {
    fun encrypt(plain: ByteArray): ByteArray
    fun decrypt(stored: ByteArray): ByteArray
}
