/*
 * Encodes and decodes a request for content by EncryptedMetaKey, optionally with a Long offset per
 * key. read and write share one wire order: the type string, the key list, then an offset count
 * followed by key/offset pairs. read also accepts input where that trailing section is missing or
 * cut short.
 */
package r3.graffiti

import java.io.DataInputStream
import java.io.DataOutputStream
import r3.io.Writable
import r3.pke.EncryptedMetaKey
import r3.source.ListWritable
import r3.source.StringWritable

class ContentRequestMessage(
    val keys: List<EncryptedMetaKey>,
    val offsets: Map<EncryptedMetaKey, Long> = emptyMap()
) : Writable {
    companion object {
        val type = "contentrequest"

        fun read(dis: DataInputStream): ContentRequestMessage {
            val msgType = StringWritable.read(dis).str

            if (msgType != type) {
                error("Invalid message type: $msgType")
            }

            val keys = ListWritable.read<EncryptedMetaKey>(dis, EncryptedMetaKey::read).list

            val offsets = mutableMapOf<EncryptedMetaKey, Long>()
            // Offsets stop at the first failed pair, and pairs read before the failure stay in the
            // map: a stream cut after one of three pairs gives a one-entry map.
            if (dis.available() >= 4) {
                try {
                    val n = dis.readInt()
                    repeat(n) {
                        val k = EncryptedMetaKey.read(dis)
                        val v = dis.readLong()
                        offsets[k] = v
                    }
                } catch (_: Exception) {
                    // offsets are optional
                }
            }

            return ContentRequestMessage(keys, offsets)
        }
    }

    override fun write(dos: DataOutputStream) {
        StringWritable(type).write(dos)
        ListWritable(keys).write(dos)

        // An empty map still writes a count of 0, so the int is always present; two entries write
        // 2 followed by two key/long pairs.
        if (offsets.isNotEmpty()) {
            dos.writeInt(offsets.size)
            for ((k, v) in offsets) {
                k.write(dos)
                dos.writeLong(v)
            }
        } else {
            dos.writeInt(0)
        }
    }
}
