/*
 * Asks for the metadata of a list of encrypted meta keys. It is written as the "metarequest" tag
 * followed by the key list, and read back only when the tag matches.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.source.ListWritable
import r3.source.StringWritable

class MetaRequestMessage(val keys: List<EncryptedMetaKey>) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(keys).write(dos)
    }
    companion object {
        const val type = "metarequest"
        fun read(dis: DataInputStream): MetaRequestMessage {
            val str = StringWritable.read(dis).str
            check(str == type) { "Invalid message type: $str" }
            // Each key in the list is parsed with EncryptedMetaKey's own reader.
            val keys = ListWritable.read(dis, EncryptedMetaKey.Companion::read).list
            return MetaRequestMessage(keys)
        }
    }


}
