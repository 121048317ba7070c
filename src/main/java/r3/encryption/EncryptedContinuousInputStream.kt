/*
 * Decrypts on the fly by XORing each byte read from istream with the sequence byte at the same
 * stream position, which is tracked in pos.
 */
package r3.encryption

import java.io.InputStream

import r3.io.readFixedBytes
import r3.math.EncryptedSequence
import r3.pke.Password256

class EncryptedContinuousInputStream(val seq: EncryptedSequence, val istream: InputStream, val autoCloseSeq: Boolean = false) : InputStream() {
  constructor(pass: Password256, istream: InputStream) : this(EncryptedSequence.createSequence(pass), istream, true)

  private var pos = 0L

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (len == 0) return 0
    // The count returned here sets how many bytes are XORed from pos; zero or less means end of
    // stream.
    val readCount = istream.readFixedBytes(b, off, len)
    if (readCount <= 0) return -1
    seq.xor(b, off, readCount, pos)
    pos += readCount
    return readCount
  }

  override fun read(): Int {
    val i = istream.read()
    if (i < 0) return -1
    val k = seq[pos++].toInt() and 0xFF
    return i xor k
  }

  override fun skip(n: Long): Long {
    val skipped = istream.skip(n)
    // Skipped bytes still advance pos, so later bytes stay aligned with the sequence.
    pos += skipped
    return skipped
  }

  override fun available() = istream.available()

  override fun close() {
    try {
      if (autoCloseSeq) seq.close()
    } finally {
      istream.close()
    }
  }
}
