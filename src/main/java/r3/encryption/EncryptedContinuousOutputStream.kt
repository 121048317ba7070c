/*
 * Encrypts on the fly by XORing each written byte with the sequence byte at its stream position.
 * The position starts at initialPos, so output can continue an existing stream.
 */
package r3.encryption

import java.io.OutputStream

import r3.math.EncryptedSequence
import r3.pke.Password256

class EncryptedContinuousOutputStream(val seq: EncryptedSequence, val ostream: OutputStream, initialPos: Long = 0, val autoCloseSeq: Boolean = false) : OutputStream() {
  constructor(pass: Password256, ostream: OutputStream, initialPos: Long = 0) : this(EncryptedSequence.createSequence(pass), ostream, initialPos, true)

  private var pos = initialPos

  override fun write(b: ByteArray, off: Int, len: Int) {
    // Works on a copy, so the caller's buffer is left unchanged.
    val enc = ByteArray(len)
    System.arraycopy(b, off, enc, 0, len)
    seq.xor(enc, 0, len, pos)
    pos += len
    ostream.write(enc)
  }

  override fun write(b: Int) {
    val k = seq[pos++].toInt() and 0xFF
    ostream.write(b xor k)
  }

  override fun close() {
    try {
      if (autoCloseSeq) seq.close()
    } finally {
      ostream.close()
    }
  }
}
