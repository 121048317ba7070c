/*
 * Wraps a Sink so that every stream it opens encrypts with seq from initialPos; closing the sink
 * closes seq, not the streams.
 */
package r3.encryption

import java.io.File
import java.io.OutputStream

import r3.math.EncryptedSequence
import r3.source.Sink
import r3.source.createSink

class EncryptedSink(val seq: EncryptedSequence, val sink: Sink, val initialPos: Long = 0) : Sink, AutoCloseable {
  override fun createOutputStream(): OutputStream {
    return EncryptedContinuousOutputStream(seq, sink.createOutputStream(), initialPos, false)
  }

  override fun close() {
    seq.close()
  }
}

/** Opens this file as a Sink that encrypts with seq from initialPos. */
fun File.createEncryptedSink(seq: EncryptedSequence, initialPos: Long = 0): EncryptedSink {
  return EncryptedSink(seq, createSink(), initialPos)
}
