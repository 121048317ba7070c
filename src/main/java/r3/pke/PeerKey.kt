/*
 * Wraps a Key256 as a distinct PeerKey type, built from bytes, a fromUBase64 string, another key,
 * or read from a stream through Key256.read.
 */
package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256

class PeerKey : Key256 {
    constructor(arr: ByteArray): super(arr)
    constructor(str: String): super(fromUBase64(str))
    constructor(key: Key256): super(key.arr)

    companion object {
        fun read(dis: DataInputStream): PeerKey =
            PeerKey(Key256.read(dis).arr)
    }
}
