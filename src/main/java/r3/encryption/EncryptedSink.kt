/*
 * Wraps a Sink so that every stream it opens encrypts with seq from initialPos; closing the sink
 * closes seq, not the streams.
 */
package r3.encryption

import java.io.OutputStream

import r3.math.EncryptedSequence
import r3.source.Sink

class EncryptedSink(val seq: EncryptedSequence, val sink: Sink, val initialPos: Long = 0) : Sink, AutoCloseable {
  override fun createOutputStream(): OutputStream {
    return EncryptedContinuousOutputStream(seq, sink.createOutputStream(), initialPos, false)
  }

  override fun close() {
    seq.close()
  }
}
