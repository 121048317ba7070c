/*
 * Wraps encrypted content metadata in a message tagged "metaonly". Writing emits the tag before
 * the metadata, and reading checks that tag before it parses the metadata.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.source.StringWritable

class EncryptedMetaMessage(val eMeta: EncryptedContentMetaData) : Writable {
    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        eMeta.write(dos)
    }
    companion object {
        const val type = "metaonly"
        fun read(dis: DataInputStream): EncryptedMetaMessage {
            val str = StringWritable.read(dis).str
            // A different tag throws IllegalStateException, so no other message type is parsed as
            // metadata.
            check(str == type) { "Invalid message type: $str" }
            val eMeta = EncryptedContentMetaData.read(dis)
            return EncryptedMetaMessage(eMeta)
        }
    }


}
