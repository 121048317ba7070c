/*
 * Wraps a Key256 as a Password256, built from bytes, a fromUBase64 string, another key or a
 * stream; createPassword makes a new one from 32 bytes of srnd.
 */
package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256
import r3.util.srnd

class Password256 : Key256 {
    constructor(arr: ByteArray): super(arr)
    constructor(str: String): super(fromUBase64(str))
    constructor(key: Key256): super(key.arr)

    companion object {
        fun read(dis: DataInputStream): Password256 =
            Password256(Key256.read(dis).arr)

        fun createPassword(): Password256 =
            Password256(srnd.getByteArray(32))
    }
}
