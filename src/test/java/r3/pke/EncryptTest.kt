/*
 * Checks that password encryption gives the same bytes whichever route writes them: in memory,
 * through sources and sinks, in two appended halves, or as a continuous stream. It also checks
 * that decryption can start at any offset. plain is 70,000 bytes of a fixed pattern, long enough
 * to cross 16-byte and 64 KiB boundaries.
 */
package r3.pke

import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import r3.content.ContentMeta
import r3.encryption.EncryptedContinuousInputStream
import r3.encryption.EncryptedContinuousOutputStream
import r3.encryption.EncryptedSink
import r3.encryption.EncryptedSource
import r3.io.skipFullBytes
import r3.math.EncryptedSequence
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
import r3.source.Source

class EncryptTest {
    private val pass = Password256.createPassword()
    private val plain = ByteArray(70_000) { (it * 31 + it / 253).toByte() }
    private val file = File.createTempFile("enc", ".bin").also { it.deleteOnExit() }

    /**
     * Skips pos bytes before reading the rest, so each offset tests decryption that starts partway
     * into the data.
     */
    private fun Source.from(pos: Int) = createInputStream().use { it.skipFullBytes(pos.toLong()); it.readBytes() }

    @Test
    fun passwordEncryptionRoundTripsInMemoryAndThroughSourcesAndSinks() {
        val enc = Encrypt.encrypt(pass, plain)
        assertFalse(enc.contentEquals(plain))
        assertArrayEquals(plain, Encrypt.decrypt(pass, enc))
        // A different password still decrypts without error, but yields other bytes.
        assertFalse(Encrypt.decrypt(Password256.createPassword(), enc).contentEquals(plain))

        BinarySource(plain).encrypt(pass, FileSink(file))
        // The file written through a sink matches the in-memory result, so encryption with the
        // same password is repeatable.
        assertArrayEquals(enc, file.readBytes())
        val out = File.createTempFile("dec", ".bin").also { it.deleteOnExit() }
        Encrypt.decrypt(pass, FileSource(file), FileSink(out))
        assertArrayEquals(plain, out.readBytes())

        val content = FileSource(file).decrypt(pass, ContentMeta("a/b.mp4", "mp4", plain.size.toLong(), 42L))
        assertEquals(listOf("a/b.mp4", "mp4", 42L, plain.size.toLong()), listOf(content.path, content.ext, content.lastModified, content.length))
        // The offsets straddle 16-byte boundaries, pass 4096 and 64 KiB, and reach the end, where
        // 70,000 yields an empty array.
        for (pos in listOf(0, 1, 15, 16, 17, 4099, 65_537, 70_000)) {
            assertArrayEquals(plain.copyOfRange(pos, plain.size), content.from(pos))
            assertArrayEquals(plain.copyOfRange(pos, plain.size), EncryptSource(pass, FileSource(file)).from(pos))
        }
    }

    @Test
    fun encryptedSinkContinuesAtItsPositionAndSourceReadsFromAnyPosition() {
        val seq = EncryptedSequence.createSequence(pass)
        val half = 33_333
        EncryptedSink(seq, FileSink(file)).createOutputStream().use { it.write(plain, 0, half) }
        // The second sink appends and starts at offset half, so its bytes must line up with the
        // first half as if written in one piece.
        EncryptedSink(seq, FileSink(file, true), half.toLong()).createOutputStream().use { out ->
            out.write(plain[half].toInt())
            out.write(plain, half + 1, plain.size - half - 1)
        }
        assertArrayEquals(Encrypt.encrypt(pass, plain), file.readBytes())

        val source = EncryptedSource(seq, FileSource(file))
        for (pos in listOf(0, 5, 16, 31, 40_000, 69_999)) assertArrayEquals(plain.copyOfRange(pos, plain.size), source.from(pos))
        EncryptedContinuousInputStream(pass, file.inputStream()).use { input ->
            assertEquals(plain[0].toInt() and 0xFF, input.read())
            val rest = ByteArray(plain.size - 1)
            assertEquals(rest.size, input.read(rest, 0, rest.size))
            assertArrayEquals(plain.copyOfRange(1, plain.size), rest)
        }
        val bos = ByteArrayOutputStream()
        // Starting at offset 16, writing plain[16..115] must give bytes 16..115 of the
        // whole-buffer encryption.
        EncryptedContinuousOutputStream(pass, bos, 16).use { it.write(plain, 16, 100) }
        assertArrayEquals(Encrypt.encrypt(pass, plain).copyOfRange(16, 116), bos.toByteArray())
    }
}
