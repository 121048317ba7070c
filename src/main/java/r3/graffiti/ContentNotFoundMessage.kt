/*
 * Writes a not-found message as a type tag string followed by a list of encrypted meta keys, and
 * reads it back in the same order.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.source.ListWritable
import r3.source.StringWritable

/**
 * Message indicating content was not found.
 *
 * Carries a list of EncryptedMetaKeys.
 */
class ContentNotFoundMessage(
    val keys: List<EncryptedMetaKey>
) : Writable {

    override fun write(dos: DataOutputStream) {
        // The tag is written first so that read can reject a stream holding a different message
        // type.
        StringWritable(TYPE).write(dos)
        ListWritable(keys).write(dos)
    }

    companion object {
        private const val TYPE = "contentnotfound"

        fun getType(): String = TYPE

        fun read(dis: DataInputStream): ContentNotFoundMessage {
            val type = StringWritable.read(dis).str
            // A wrong tag throws IllegalStateException before any keys are read.
            check(type == getType()) { "Invalid message type: $type" }
            val keys = ListWritable.read(dis, EncryptedMetaKey::read).list
            return ContentNotFoundMessage(keys)
        }
    }
}
