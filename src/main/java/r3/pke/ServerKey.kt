/*
 * Wraps a Key256 as a distinct ServerKey type, built from bytes, a fromUBase64 string, another
 * key, or read from a stream through Key256.read.
 */
package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256

class ServerKey : Key256 {
    constructor(arr: ByteArray): super(arr)
    constructor(str: String): super(fromUBase64(str))
    constructor(key: Key256): super(key.arr)

    companion object {
        fun read(dis: DataInputStream): ServerKey =
            ServerKey(Key256.read(dis).arr)
    }
}
