/*
 * Encrypts and decrypts transport blocks with AES-GCM. Each outgoing block gets a fresh sequence
 * number from an atomic counter, and that number both forms the nonce and travels in front of the
 * ciphertext. On receipt, decrypt reads the number and checks it against a 1024-slot replay window
 * under a lock. It then authenticates and decrypts, and records the number under the lock again.
 * All decrypt calls share the window state (maxSeq and bitmap), while encrypt calls share only the
 * counter. Both sides must pass the same block ID and last flag, since these form the
 * authenticated data.
 */
package r3.net.tcp

import java.nio.ByteBuffer
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM authenticated encryption for TCP transport blocks.
 *
 * Wire format of [encrypt] output:
 *   [8 bytes: transport sequence number (long, big-endian)]
 *   [N bytes: ciphertext]
 *   [16 bytes: GCM authentication tag]
 *
 * 12-byte nonce construction:
 *   [4 zero bytes][8 bytes sequence number (big-endian)]
 *
 * AAD per block: [8 bytes block ID (big-endian)][1 byte last flag]
 * — binds every block to its position in the transfer.
 *
 * Sender nonce = transmission sequence number (`txSeq`, 0-based, monotonic).
 * Receiver uses that sequence to reject duplicates and old blocks via a sliding
 * bitmap window, improving replay resistance beyond AAD-only position binding.
 *
 * Thread-safe for concurrent [encrypt] calls and concurrent [decrypt] calls.
 */
class TransportCipher(key: ByteArray) {
    init {
        require(key.size == 32) { "TransportCipher key must be 32 bytes, got ${key.size}" }
    }

    /**
     * Copying the key means later changes to the caller's array do not alter the cipher key.
     */
    private val aesKey = SecretKeySpec(key.copyOf(), "AES")
    /**
     * getAndIncrement gives each concurrent caller a distinct value, so no nonce repeats under
     * this key while the counter stays non-negative.
     */
    private val txSeq = AtomicLong(0L)

    // Sliding replay window (last WINDOW_SIZE sequence numbers), guarded by rxLock.
    private val rxLock = Any()
    /**
     * Highest sequence accepted so far; -1 means nothing has been accepted yet, and the bitmap is
     * then ignored.
     */
    private var maxSeq = -1L
    /**
     * One bit per window slot, where slot = seq mod WINDOW_SIZE, so seq and seq+1024 share a slot.
     */
    private val bitmap = LongArray(WINDOW_WORDS)

    /**
     * Encrypts [plaintext] for [blockId] (0-based position in transfer).
     * Set [last]=true on the final block; the flag is bound into the
     * authentication tag via the AAD.
     */
    fun encrypt(blockId: Long, last: Boolean, plaintext: ByteArray): ByteArray {
        val seq = txSeq.getAndIncrement()
        // Past Long.MAX_VALUE the counter wraps negative; failing here stops a nonce from being
        // reused.
        check(seq >= 0L) { "Transport sequence number overflow" }

        val nonce = buildNonce(seq)
        val aad = buildAad(blockId, last)
        // A new Cipher is made per call because Cipher instances hold per-operation state.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(aad)
        val ciphertextAndTag = cipher.doFinal(plaintext)

        val result = ByteArray(SEQ_BYTES + ciphertextAndTag.size)
        ByteBuffer.wrap(result).putLong(0, seq)
        System.arraycopy(ciphertextAndTag, 0, result, SEQ_BYTES, ciphertextAndTag.size)
        return result
    }

    /**
     * Decrypts a block produced by [encrypt] for the same [blockId] and [last] flag.
     * Reads the transmission sequence number from the first 8 bytes of [payload].
     * Throws [SecurityException] if the sequence number is a replay or outside the
     * window; the cipher throws if the GCM authentication tag does not verify
     * (tampering, wrong key, or wrong block position).
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decrypt(blockId: Long, last: Boolean, payload: ByteArray): ByteArray {
        require(payload.size >= OVERHEAD_BYTES) {
            "Encrypted transport block too short: ${payload.size}"
        }
        val seq = ByteBuffer.wrap(payload, 0, SEQ_BYTES).long

        // Reject duplicates/stale sequence numbers before doing cryptographic work
        synchronized(rxLock) {
            if (isReplayOrOutOfWindowLocked(seq)) {
                throw SecurityException("Rejected replayed or out-of-window transport block seq=$seq (max=$maxSeq)")
            }
        }

        val nonce = buildNonce(seq)
        val aad = buildAad(blockId, last)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, aesKey, GCMParameterSpec(GCM_TAG_BITS, nonce))
        cipher.updateAAD(aad)
        // doFinal verifies the tag over ciphertext and AAD before returning, so a forged block
        // throws here and never touches the window.
        val plaintext = cipher.doFinal(payload, SEQ_BYTES, payload.size - SEQ_BYTES)

        // Mark seen only after successful authentication
        synchronized(rxLock) {
            // Two calls with the same seq can both pass the first check; only the first to reach
            // this point records it, and the other is rejected.
            if (!markSeenLocked(seq)) {
                throw SecurityException("Rejected concurrent replay transport block seq=$seq")
            }
        }
        return plaintext
    }

    private fun isReplayOrOutOfWindowLocked(seq: Long): Boolean {
        // A negative value cannot come from encrypt, whose check stops at overflow.
        if (seq < 0L) return true
        if (maxSeq < 0L) return false // first packet
        if (seq > maxSeq) return false // newer than anything seen
        val delta = maxSeq - seq
        // With maxSeq 2000, seq 976 gives delta 1024 and is rejected; seq 980 gives delta 1020 and
        // maps to word 15, bit 20.
        if (delta >= WINDOW_SIZE) return true // too old
        val idx = (seq % WINDOW_SIZE).toInt()
        val word = bitmap[idx ushr 6]
        val bit = 1L shl (idx and 63)
        return (word and bit) != 0L
    }

    private fun markSeenLocked(seq: Long): Boolean {
        if (isReplayOrOutOfWindowLocked(seq)) return false

        if (maxSeq < 0L) {
            bitmap.fill(0L)
            maxSeq = seq
        } else if (seq > maxSeq) {
            val shift = seq - maxSeq
            // A jump of a full window or more leaves no earlier slot valid, so the whole bitmap is
            // cleared.
            if (shift >= WINDOW_SIZE) {
                bitmap.fill(0L)
            } else {
                // Slots between the old and new maximum still hold bits from sequences one window
                // lower; e.g. moving maxSeq from 10 to 13 clears slots 11, 12 and 13 before 13 is
                // set.
                var s = maxSeq + 1
                while (s <= seq) {
                    val i = (s % WINDOW_SIZE).toInt()
                    bitmap[i ushr 6] = bitmap[i ushr 6] and (1L shl (i and 63)).inv()
                    s++
                }
            }
            maxSeq = seq
        }

        val idx = (seq % WINDOW_SIZE).toInt()
        bitmap[idx ushr 6] = bitmap[idx ushr 6] or (1L shl (idx and 63))
        return true
    }

    private fun buildNonce(seq: Long): ByteArray {
        // 12 bytes is the GCM nonce length, made of 4 zero bytes and then the 8-byte sequence.
        val iv = ByteArray(12)
        // [0:4]  4 zero bytes
        // [4:12] sequence number (big-endian)
        ByteBuffer.wrap(iv).putLong(4, seq)
        return iv
    }

    private fun buildAad(blockId: Long, last: Boolean): ByteArray {
        val aad = ByteArray(8 + 1)
        ByteBuffer.wrap(aad).putLong(0, blockId)
        // The last flag is a separate AAD byte, so truncating a transfer makes the tag of the new
        // final block fail.
        aad[8] = if (last) 1 else 0
        return aad
    }

    companion object {
        private const val SEQ_BYTES = 8
        private const val GCM_TAG_BITS = 128

        /** Total per-block overhead: 8-byte sequence + 16-byte tag. */
        const val OVERHEAD_BYTES = SEQ_BYTES + GCM_TAG_BITS / 8

        // Receiver replay-protection sliding window size (must be multiple of 64 for nice bitmap use)
        const val WINDOW_SIZE = 1024L
        private const val WINDOW_WORDS = (WINDOW_SIZE / 64L).toInt()
    }
}
