package r3.graffiti

import r3.pke.EncryptedMetaKey

/**
 * Records an encrypted meta key together with its last-modified time.
 */
data class PurgeOldestMsgEntry(val key: EncryptedMetaKey, val lastModified: Long)
