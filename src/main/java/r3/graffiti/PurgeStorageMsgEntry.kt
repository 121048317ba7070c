package r3.graffiti

import r3.pke.EncryptedMetaKey

/**
 * Pairs an encrypted meta key with its last-modified time for storage purging.
 */
data class PurgeStorageMsgEntry(val key: EncryptedMetaKey, val lastModified: Long)
