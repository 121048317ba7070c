/*
 * A positional XOR keystream: AES-256-CTR keyed by the 32 password bytes with a zero IV, so the
 * byte at pos is a pure function of (key, pos) and any position is reached without generating the
 * bytes before it. Safe to share between threads.
 */
package r3.math

import java.io.Closeable
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import r3.pke.Password256

class EncryptedSequence(pass: Password256) : Closeable {
    private val cipher: Cipher = Cipher.getInstance("AES/ECB/NoPadding").apply {
        init(Cipher.ENCRYPT_MODE, SecretKeySpec(pass.arr, "AES"))
    }
    private val counter = ByteArray(16)
    private val block = ByteArray(16)
    private var blockIndex = -1L

    /** Must hold the lock; makes [block] the keystream block number [index]. */
    private fun load(index: Long) {
        if (index == blockIndex) return
        for (i in 0 until 8) {
            counter[15 - i] = (index ushr (8 * i)).toByte()
        }
        cipher.doFinal(counter, 0, 16, block, 0)
        blockIndex = index
    }

    @Synchronized
    operator fun get(pos: Long): Byte {
        load(pos / 16)
        return block[(pos % 16).toInt()]
    }

    /** XORs b[off until off + len] with the keystream starting at [pos]. */
    @Synchronized
    fun xor(b: ByteArray, off: Int, len: Int, pos: Long) {
        var i = 0
        while (i < len) {
            val p = pos + i
            load(p / 16)
            var j = (p % 16).toInt()
            while (j < 16 && i < len) {
                b[off + i] = (b[off + i].toInt() xor block[j].toInt()).toByte()
                i++
                j++
            }
        }
    }

    @Synchronized
    override fun close() {
        block.fill(0)
        blockIndex = -1L
    }

    companion object {
        fun createSequence(pass: Password256) = EncryptedSequence(pass)
    }
}
