/*
 * Wraps a 256-bit digest as an identity key, built from Base64URL text, raw bytes or another
 * Key256, and read from a stream by Key256's own format.
 */
package r3.pke

import java.io.DataInputStream

import r3.hash.fromUBase64
import r3.key.Key256

/**
 * A [Key256] identifying a peer, computed from the peer's DH and signing public points.
 */
class IdentityKey : Key256 {

    /**
     * Constructs an IdentityKey from a UBase64URL digest.
     */
    constructor(str: String) : super(fromUBase64(str))

    /**
     * Constructs an IdentityKey from some 256-bit byte array digest.
     */
    constructor(arr: ByteArray) : super(arr)

    /**
     * Constructs an IdentityKey from some 256-bit binary digest.
     */
    constructor(key: Key256) : this(key.arr)

    /**
     * read re-wraps the Key256 that it reads, so the stream format matches Key256.
     */
    companion object {

        /**
         * Reads an IdentityKey from this stream.
         * @throws IOException on invalid format or truncated stream
         */
        fun read(dis: DataInputStream): IdentityKey = IdentityKey(Key256.read(dis).arr)
    }
}
