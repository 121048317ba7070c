/*
 * Decrypts a wrapped Source on read: each createInputStream opens a new underlying stream with a
 * fresh EncryptedSequence, while length reports the wrapped length.
 */
package r3.pke

import java.io.InputStream

import r3.encryption.EncryptedContinuousInputStream
import r3.math.EncryptedSequence
import r3.source.Source

open class EncryptSource(val pass: Password256, val source: Source) : Source {

    override val length: Long get() = source.length

    override fun createInputStream(): InputStream {
        return EncryptedContinuousInputStream(EncryptedSequence.createSequence(pass), source.createInputStream())
    }
}
