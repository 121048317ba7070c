/*
 * Builds and parses a fixed 104-byte header that protects a pack's random 256-bit content key with
 * a password. The header is a 44-byte prefix (magic, version, KDF id, big-endian iteration count,
 * salt) followed by a 60-byte wrapped key. create derives a key-encryption key with
 * PBKDF2-HMAC-SHA256 and wraps the content key with AES-GCM, using the prefix as associated data.
 * read checks each prefix field, derives the same key and unwraps the content key, so a wrong
 * password or an altered prefix fails authentication. isEncryptedPack only compares the magic
 * bytes.
 */
package r3.pack

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.security.GeneralSecurityException
import r3.encryption.aesGcmDecrypt
import r3.encryption.aesGcmEncrypt
import r3.encryption.pbkdf2Sha256
import r3.pke.Password256
import r3.source.Source
import r3.util.srnd

class EncryptedPackHeader(
  val iterations: Int,
  val salt: ByteArray,
  val contentKey: Password256,
  val headerBytes: ByteArray
) {
  companion object {
    /**
     * The four magic bytes that both read and isEncryptedPack require at offset 0.
     */
    val MAGIC = byteArrayOf('E'.code.toByte(), 'P'.code.toByte(), 'K'.code.toByte(), '2'.code.toByte())
    const val VERSION: Short = 1
    const val KDF_PBKDF2_HMAC_SHA256: Short = 1

    const val SALT_SIZE = 32
    // magic + version + kdf + iterations + salt
    const val PREFIX_SIZE = 4 + 2 + 2 + 4 + SALT_SIZE
    const val WRAPPED_CEK_SIZE = 32 + 16 + 12 // ciphertext + tag + iv
    /**
     * 44-byte prefix plus 60-byte wrapped key gives 104, exactly what read consumes.
     */
    const val HEADER_SIZE = PREFIX_SIZE + WRAPPED_CEK_SIZE

    /**
     * read rejects counts outside this range before deriving any key, which bounds the PBKDF2 work
     * a header can demand.
     */
    const val MIN_ITERATIONS = 100_000
    const val MAX_ITERATIONS = 10_000_000
    const val DEFAULT_ITERATIONS = 210_000

    fun create(password: CharArray, iterations: Int = DEFAULT_ITERATIONS): EncryptedPackHeader {
      require(password.isNotEmpty()) { "PASSWORD_REQUIRED" }
      require(iterations in MIN_ITERATIONS..MAX_ITERATIONS) {
        "PBKDF2 iterations out of allowed range [$MIN_ITERATIONS, $MAX_ITERATIONS]: $iterations"
      }
      val salt = srnd.getByteArray(SALT_SIZE)
      val cek = Password256.createPassword()

      // DataOutputStream writes big-endian, matching the manual byte decoding in read.
      val prefix = ByteArrayOutputStream(PREFIX_SIZE).also { bos ->
        DataOutputStream(bos).use { out ->
          out.write(MAGIC)
          out.writeShort(VERSION.toInt())
          out.writeShort(KDF_PBKDF2_HMAC_SHA256.toInt())
          out.writeInt(iterations)
          out.write(salt)
        }
      }.toByteArray()
      check(prefix.size == PREFIX_SIZE) { "Unexpected EPK2 prefix size: ${prefix.size}" }

      val kek = pbkdf2Sha256(password, salt, iterations, 32)
      val wrappedCek = try {
        // The prefix is bound as associated data, so changing any prefix byte makes the later
        // unwrap fail.
        aesGcmEncrypt(kek, cek.arr, prefix)
      } finally {
        // The derived key is zeroed whether or not encryption throws.
        kek.fill(0)
      }
      check(wrappedCek.size == WRAPPED_CEK_SIZE) { "Unexpected wrapped CEK size: ${wrappedCek.size}" }

      val headerBytes = ByteArray(HEADER_SIZE).also { out ->
        prefix.copyInto(out, 0, 0, prefix.size)
        wrappedCek.copyInto(out, prefix.size, 0, wrappedCek.size)
      }
      return EncryptedPackHeader(iterations, salt, cek, headerBytes)
    }

    /**
     * Wipes only the temporary char copy; the String itself cannot be cleared.
     */
    fun create(password: String, iterations: Int = DEFAULT_ITERATIONS) =
      password.toCharArray().let { chars ->
        try {
          EncryptedPackHeader.create(chars, iterations)
        } finally {
          chars.fill('\u0000')
        }
      }

    fun read(source: Source, password: CharArray): EncryptedPackHeader {
      require(password.isNotEmpty()) { "PASSWORD_REQUIRED" }
      val headerBytes = ByteArray(HEADER_SIZE)
      try {
        // A source shorter than 104 bytes surfaces as IOException rather than EOFException.
        source.createInputStream().use { input ->
          DataInputStream(input).readFully(headerBytes)
        }
      } catch (e: EOFException) {
        throw IOException("Encrypted pack is truncated or invalid", e)
      }

      for (i in MAGIC.indices) {
        if (headerBytes[i] != MAGIC[i]) {
          throw IOException("Unsupported or invalid encrypted pack format (expected EPK2)")
        }
      }

      // Big-endian decode of bytes 4 and 5, the inverse of writeShort.
      val version = (((headerBytes[4].toInt() and 0xFF) shl 8) or (headerBytes[5].toInt() and 0xFF)).toShort()
      if (version != VERSION) {
        throw IOException("Unsupported EPK2 version: $version")
      }
      val kdf = (((headerBytes[6].toInt() and 0xFF) shl 8) or (headerBytes[7].toInt() and 0xFF)).toShort()
      if (kdf != KDF_PBKDF2_HMAC_SHA256) {
        throw IOException("Unsupported EPK2 KDF: $kdf")
      }
      // Big-endian decode, e.g. bytes 00 03 34 50 give 0x33450 = 210000.
      val iterations = ((headerBytes[8].toInt() and 0xFF) shl 24) or
          ((headerBytes[9].toInt() and 0xFF) shl 16) or
          ((headerBytes[10].toInt() and 0xFF) shl 8) or
          (headerBytes[11].toInt() and 0xFF)
      if (iterations !in MIN_ITERATIONS..MAX_ITERATIONS) {
        throw IOException("Invalid PBKDF2 iteration count in EPK2 header: $iterations")
      }

      val prefix = headerBytes.copyOfRange(0, PREFIX_SIZE)
      // Salt occupies offsets 12 to 44, right after magic, version, KDF id and iteration count.
      val salt = headerBytes.copyOfRange(MAGIC.size + 2 + 2 + 4, MAGIC.size + 2 + 2 + 4 + SALT_SIZE)
      val wrappedCek = headerBytes.copyOfRange(PREFIX_SIZE, HEADER_SIZE)

      val kek = pbkdf2Sha256(password, salt, iterations, 32)
      val cekBytes = try {
        aesGcmDecrypt(kek, wrappedCek, prefix)
      } catch (e: GeneralSecurityException) {
        throw InvalidPackPasswordException("INVALID_PASSWORD", e)
      } finally {
        kek.fill(0)
      }

      // A result other than 32 bytes is wiped before failing.
      if (cekBytes.size != 32) {
        cekBytes.fill(0)
        throw IOException("Invalid wrapped CEK size: ${cekBytes.size}")
      }

      return EncryptedPackHeader(iterations, salt, Password256(cekBytes), headerBytes)
    }

    fun read(source: Source, password: String) =
      password.toCharArray().let { chars ->
        try {
          EncryptedPackHeader.read(source, chars)
        } finally {
          chars.fill('\u0000')
        }
      }

    /**
     * Loops because read may return fewer bytes than asked; short input or any exception yields
     * false.
     */
    fun isEncryptedPack(source: Source): Boolean {
      return try {
        source.createInputStream().use { input ->
          val magic = ByteArray(MAGIC.size)
          var r = 0
          while (r < magic.size) {
            val n = input.read(magic, r, magic.size - r)
            if (n < 0) break
            r += n
          }
          r == magic.size && magic.contentEquals(MAGIC)
        }
      } catch (_: Exception) {
        false
      }
    }
  }
}
