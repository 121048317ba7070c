/*
 * Wraps a Source so that each opened stream decrypts with seq from position zero; length is passed
 * through because XOR keeps size.
 */
package r3.encryption

import java.io.InputStream

import r3.math.EncryptedSequence
import r3.source.Source

class EncryptedSource(val seq: EncryptedSequence, val source: Source) : Source, AutoCloseable {
  override val length: Long
    get() = source.length

  override fun createInputStream(): InputStream {
    return EncryptedContinuousInputStream(seq, source.createInputStream(), false)
  }

  override fun close() {
    seq.close()
  }
}
