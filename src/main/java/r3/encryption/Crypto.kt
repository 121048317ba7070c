/*
 * Provides stateless key derivation and authenticated encryption: HKDF-SHA256 built from its
 * extract and expand steps, PBKDF2 from a password, and AES-256-GCM. The encrypted output is laid
 * out as nonce, then ciphertext, then tag, and aesGcmDecrypt expects exactly the layout
 * aesGcmEncrypt writes. deriveSubPassword runs a master Password256 through HKDF so that each
 * domain string yields its own 32-byte password. Every call creates its own Mac or Cipher, so
 * calls share no state.
 */
package r3.encryption

import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import r3.pke.Password256
import r3.util.srnd

// Shared cryptographic primitives for Graffiti v2.
//
// All functions here are stateless and thread-safe.

private const val GCM_NONCE_SIZE  = 12
private const val GCM_TAG_BITS    = 128

// ── HKDF (RFC 5869) ──────────────────────────────────────────────────────────

/**
 * HKDF-Extract step (RFC 5869 §2.2).
 * Uses HMAC-SHA256 with [salt] as the key (zero-filled 32 bytes if [salt] is empty).
 */
fun hkdfExtract(salt: ByteArray, ikm: ByteArray): ByteArray {
    // RFC 5869 treats a missing salt as 32 zero bytes, which is the SHA-256 output size.
    val actualSalt = if (salt.isEmpty()) ByteArray(32) else salt
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(SecretKeySpec(actualSalt, "HmacSHA256"))
    return mac.doFinal(ikm)
}

/**
 * HKDF-Expand step (RFC 5869 §2.3).
 * @param prk   Pseudo-random key from [hkdfExtract].
 * @param info  Context / application-specific information (may be empty).
 * @param length Desired output length in bytes (max 255 × 32 = 8160).
 */
fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
    // The counter is written as a single byte, which caps the output at 255 blocks of 32 bytes.
    // For example, length 40 needs blocks 1 and 2 and keeps only 8 bytes of the second.
    require(length in 1..8160) { "Invalid HKDF output length: $length" }
    val mac = Mac.getInstance("HmacSHA256")
    val key = SecretKeySpec(prk, "HmacSHA256")
    val okm = ByteArray(length)
    var prev = ByteArray(0)
    var counter = 1
    var pos = 0
    while (pos < length) {
        // Re-initialising resets the Mac, so each block T(i) = HMAC(prk, T(i-1) ‖ info ‖ i) starts
        // fresh; on the first pass prev is empty.
        mac.init(key)
        mac.update(prev)
        mac.update(info)
        mac.update(counter.toByte())
        prev = mac.doFinal()
        // Only the last block is cut short, and only when length is not a multiple of 32.
        val copy = minOf(prev.size, length - pos)
        System.arraycopy(prev, 0, okm, pos, copy)
        pos += copy
        counter++
    }
    return okm
}

/**
 * Full HKDF-SHA256 (Extract then Expand).
 */
fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray =
    hkdfExpand(hkdfExtract(salt, ikm), info, length)

// ── PBKDF2 ───────────────────────────────────────────────────────────────────

/**
 * PBKDF2WithHmacSHA256 key derivation.
 *
 * @param password  Password characters (cleared from memory after use).
 * @param salt      Random salt.
 * @param iterations PBKDF2 iteration count (default 210 000).
 * @param keyLengthBytes Output key length in bytes (default 32 = 256 bits).
 * @return Derived key bytes.
 */
fun pbkdf2Sha256(
    password: CharArray,
    salt: ByteArray,
    iterations: Int = 210_000,
    keyLengthBytes: Int = 32
): ByteArray {
    val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
    val spec = PBEKeySpec(password, salt, iterations, keyLengthBytes * 8)
    return try {
        factory.generateSecret(spec).encoded
    } finally {
        // Wipes the copy of the password held by the spec, even when generateSecret throws.
        spec.clearPassword()
    }
}

// ── AES-256-GCM ──────────────────────────────────────────────────────────────

/**
 * Encrypts [plaintext] using AES-256-GCM.
 *
 * Output format: nonce (12 bytes) ‖ ciphertext ‖ GCM tag (16 bytes).
 *
 * @param key        32-byte AES-256 key.
 * @param plaintext  Data to encrypt.
 * @param aad        Additional Authenticated Data (authenticated but not encrypted).
 * @param nonce      12-byte nonce (generated randomly if not supplied).
 */
fun aesGcmEncrypt(
    key: ByteArray,
    plaintext: ByteArray,
    aad: ByteArray = ByteArray(0),
    nonce: ByteArray = srnd.getByteArray(GCM_NONCE_SIZE)
): ByteArray {
    // Kotlin evaluates default arguments on each call, so every call without a nonce draws a fresh
    // one from srnd.
    require(key.size == 32) { "AES-256-GCM key must be 32 bytes, got ${key.size}" }
    require(nonce.size == GCM_NONCE_SIZE) { "GCM nonce must be $GCM_NONCE_SIZE bytes, got ${nonce.size}" }

    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
    // Skipping empty AAD gives the same result as supplying none, so encryption and decryption
    // with empty aad stay consistent.
    if (aad.isNotEmpty()) cipher.updateAAD(aad)
    // The cipher appends the 16-byte tag, so a 5-byte plaintext gives 21 bytes here and 33 bytes
    // overall.
    val ciphertextAndTag = cipher.doFinal(plaintext)

    return ByteArray(GCM_NONCE_SIZE + ciphertextAndTag.size).also { result ->
        System.arraycopy(nonce, 0, result, 0, GCM_NONCE_SIZE)
        System.arraycopy(ciphertextAndTag, 0, result, GCM_NONCE_SIZE, ciphertextAndTag.size)
    }
}

/**
 * Decrypts [nonceAndCiphertext] produced by [aesGcmEncrypt].
 *
 * @param key         32-byte AES-256 key.
 * @param nonceAndCiphertext nonce ‖ ciphertext ‖ GCM tag.
 * @param aad         Must match the AAD used during encryption.
 * @return Plaintext bytes.
 * @throws javax.crypto.AEADBadTagException if authentication fails.
 */
fun aesGcmDecrypt(
    key: ByteArray,
    nonceAndCiphertext: ByteArray,
    aad: ByteArray = ByteArray(0)
): ByteArray {
    require(key.size == 32) { "AES-256-GCM key must be 32 bytes, got ${key.size}" }
    // 28 bytes is the smallest valid input: a 12-byte nonce and a 16-byte tag around an empty
    // plaintext.
    require(nonceAndCiphertext.size >= GCM_NONCE_SIZE + 16) {
        "GCM ciphertext too short: ${nonceAndCiphertext.size}"
    }

    val nonce = nonceAndCiphertext.copyOfRange(0, GCM_NONCE_SIZE)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
    if (aad.isNotEmpty()) cipher.updateAAD(aad)
    // doFinal verifies the trailing tag against the key, nonce and AAD, and throws instead of
    // returning plaintext on any mismatch.
    return cipher.doFinal(nonceAndCiphertext, GCM_NONCE_SIZE, nonceAndCiphertext.size - GCM_NONCE_SIZE)
}

// ── Sub-sequence password derivation ─────────────────────────────────────────

/**
 * Derives a domain-separated sub-sequence password from the shared
 * [master] password using HKDF-SHA256, with the UTF-8 bytes of [domain] as info.
 */
fun deriveSubPassword(master: Password256, domain: String): Password256 {
    // The result depends only on master and domain, so equal inputs always give the same 32 bytes.
    val ikm  = master.arr
    val salt = "graffiti-v2-subkey".toByteArray(Charsets.UTF_8)
    val info = domain.toByteArray(Charsets.UTF_8)
    return Password256(hkdfSha256(ikm, salt, info, 32))
}

// ── Constant-time comparison ──────────────────────────────────────────────────

/** Compare two byte arrays in constant time (mitigates timing attacks). */
fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
    MessageDigest.isEqual(a, b)

/** Compare two strings in constant time. */
fun constantTimeEquals(a: String, b: String): Boolean =
    MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
