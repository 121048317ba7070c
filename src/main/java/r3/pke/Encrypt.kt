/*
 * Encrypts and decrypts with a Password256: each call derives a fresh EncryptedSequence from the
 * password. It then pipes data through EncryptedContinuousOutputStream to encrypt, or
 * EncryptedContinuousInputStream to decrypt. This works between in-memory byte arrays, or from a
 * Source to a Sink with 512 KiB buffers. The Source extensions encrypt eagerly but decrypt lazily,
 * returning an EncryptContent.
 */
package r3.pke

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException

import r3.content.Content
import r3.content.ContentMeta
import r3.encryption.EncryptedContinuousInputStream
import r3.encryption.EncryptedContinuousOutputStream
import r3.math.EncryptedSequence
import r3.source.Sink
import r3.source.Source

object Encrypt {

    // The underlying sink/source stream is closed through the wrapping encrypted stream.
    @Throws(IOException::class)
    fun encrypt(pass: Password256, source: Source, sink: Sink) {
        val seq = EncryptedSequence.createSequence(pass)
        // The inner input closes first, then the encrypted stream closes and with it the buffered
        // sink stream, so any buffered output reaches the sink.
        EncryptedContinuousOutputStream(seq, sink.createOutputStream().buffered(524288)).use { outw ->
            source.createInputStream().buffered(524288).use { inv ->
                inv.copyTo(outw, 524288)
            }
        }
    }

    fun encrypt(pass: Password256, data: ByteArray): ByteArray {
        val seq = EncryptedSequence.createSequence(pass)
        val out = ByteArrayOutputStream()
        EncryptedContinuousOutputStream(seq, out).use { outw ->
            ByteArrayInputStream(data).use { inv ->
                inv.copyTo(outw)
            }
        }
        // Read only after the use block has closed the encrypted stream, so anything it writes on
        // close is included.
        return out.toByteArray()
    }

    fun decrypt(pass: Password256, data: ByteArray): ByteArray {
        val seq = EncryptedSequence.createSequence(pass)
        val out = ByteArrayOutputStream()
        EncryptedContinuousInputStream(seq, ByteArrayInputStream(data)).use { inv ->
            out.use { outv ->
                inv.copyTo(outv)
            }
        }
        return out.toByteArray()
    }

    @Throws(IOException::class)
    fun decrypt(pass: Password256, source: Source, sink: Sink) {
        val seq = EncryptedSequence.createSequence(pass)
        EncryptedContinuousInputStream(seq, source.createInputStream().buffered(524288)).use { inw ->
            sink.createOutputStream().buffered(524288).use { outv ->
                inw.copyTo(outv, 524288)
            }
        }
    }
}

@Throws(IOException::class)
fun Source.encrypt(pass: Password256, sink: Sink) {
    Encrypt.encrypt(pass, this, sink)
}

/**
 * Nothing is read here; decryption happens only when the returned Content's input stream is
 * opened.
 */
fun Source.decrypt(pass: Password256, name: String, type: String, created: Long): Content {
    return EncryptContent(pass, this, name, type, created)
}

fun Source.decrypt(pass: Password256, meta: ContentMeta): Content {
    return EncryptContent(pass, this, meta)
}
