/*
 * Opens this file as a Sink that encrypts with seq from initialPos.
 */
package r3.encryption

import java.io.File

import r3.math.EncryptedSequence
import r3.source.createSink

fun File.createEncryptedSink(seq: EncryptedSequence, initialPos: Long = 0): EncryptedSink {
  return EncryptedSink(seq, createSink(), initialPos)
}
