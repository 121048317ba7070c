/*
 * Presents the delegate's bytes from a fixed offset onward. Each new stream comes from the
 * delegate and is skipped forward before it is returned, and the length shrinks by the offset.
 */
package r3.pack

import r3.io.skipFullBytes
import r3.source.Source
import java.io.InputStream

class OffsetSource(private val delegate: Source, private val offset: Long): Source {
    init {
        require(offset >= 0) { "Offset must be non-negative: $offset" }
    }
    
    override fun createInputStream(): InputStream {
        val stream = delegate.createInputStream()
        try {
            // If skipping fails, the stream is closed and the original throwable is rethrown, so a
            // caller never gets a stream at the wrong position.
            stream.skipFullBytes(offset)
        } catch (throwable: Throwable) {
            try {
                stream.close()
            } catch (closeThrowable: Throwable) {
                // Failing to skip to the offset is more important than failing to close the InputStream
            }
            throw throwable
        }
        return stream
    }

    override val length: Long
        get() {
            val delegateLength = delegate.length
    
            // Do not return a negative length
            return (delegateLength - offset).coerceAtLeast(0)
        }
}
