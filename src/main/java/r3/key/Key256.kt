/*
 * A 256-bit key: 32 raw bytes on the wire, compared by content, shown as URL-safe base64 (safe as a
 * file name) that the String constructor parses back. Also SHA-256 of a Source.
 */
package r3.key

import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

import r3.hash.fromUBase64
import r3.hash.toUBase64
import r3.io.Writable
import r3.source.Source
import r3.util.srnd

open class Key256(val arr: ByteArray) : Writable {
    init {
        require(arr.size == 32) { "Key256 needs 32 bytes, got ${arr.size}" }
    }

    constructor(str: String) : this(fromUBase64(str))

    override fun write(dos: DataOutputStream) {
        dos.write(arr)
    }

    override fun equals(other: Any?): Boolean = other is Key256 && arr.contentEquals(other.arr)

    override fun hashCode(): Int = arr.contentHashCode()

    override fun toString(): String = toUBase64(arr)

    companion object {
        fun read(dis: DataInputStream): Key256 {
            val arr = ByteArray(32)
            dis.readFully(arr)
            return Key256(arr)
        }

        fun randomKey(): Key256 = Key256(srnd.getByteArray(32))
    }
}

fun hash256(source: Source): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    source.createInputStream().use { input ->
        val buf = ByteArray(65536)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            digest.update(buf, 0, n)
        }
    }
    return digest.digest()
}

@JvmName("hash256Of")
fun Source.hash256(): ByteArray = hash256(this)
