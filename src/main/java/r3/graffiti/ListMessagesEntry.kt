package r3.graffiti

import r3.org.json.JSONObject
import r3.pke.EncryptedMetaKey

/**
 * One listed message: its file time, encrypted meta key and JSON body.
 */
data class ListMessagesEntry(val fileTime: Long, val key: EncryptedMetaKey, val json: JSONObject)
