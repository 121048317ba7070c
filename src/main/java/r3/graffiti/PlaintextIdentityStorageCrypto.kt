/*
 * An IdentityStorageCrypto that changes nothing: both directions return the given array unchanged.
 */
package r3.graffiti

object PlaintextIdentityStorageCrypto : IdentityStorageCrypto {
    override fun encrypt(plain: ByteArray): ByteArray = plain
    override fun decrypt(stored: ByteArray): ByteArray = stored
}
