/*
 * Carries a content item's summary (meta key, author, recipient and length) and reads it back in
 * the same order it is written. contentLength defaults to 0 when the caller has no length to give.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.pke.IdentityKey
import r3.pke.PeerKey

class EncryptedContentHeader(
    val key: EncryptedMetaKey,
    val author: PeerKey,
    val recipient: IdentityKey,
    val contentLength: Long = 0
): Writable {
    companion object {
        fun read(dis: DataInputStream): EncryptedContentHeader {
            return EncryptedContentHeader(
                EncryptedMetaKey.read(dis),
                PeerKey.read(dis),
                IdentityKey.read(dis),
                dis.readLong()
            )
        }
    }

    override fun write(dos: DataOutputStream) {
        key.write(dos)
        author.write(dos)
        recipient.write(dos)
        dos.writeLong(contentLength)
    }
}
