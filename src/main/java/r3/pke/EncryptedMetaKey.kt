/*
 * Key256 subtype built from raw bytes, a fromUBase64-decoded string or another Key256's bytes;
 * read rewraps the bytes of Key256.read.
 */
package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256

class EncryptedMetaKey(arr: ByteArray) : Key256(arr) {

    constructor(str: String) : this(fromUBase64(str))
    constructor(key: Key256) : this(key.arr)

    companion object {
        fun read(dis: DataInputStream): EncryptedMetaKey {
            return EncryptedMetaKey(Key256.read(dis).arr)
        }
    }
}
