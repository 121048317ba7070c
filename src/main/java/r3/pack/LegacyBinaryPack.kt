/*
 * Indexes an unencrypted pack of back-to-back records: int path length, UTF-8 path, int extension
 * length, UTF-8 extension, long data length, long modification time, then the data. The
 * constructor scans the file once, skipping each record's data and remembering where it starts.
 * Each Content reopens the source, skips to that offset and bounds reading to the record's length.
 * Scanning stops quietly at end of input or at a negative or oversized length; other errors are
 * logged, and records found so far are kept.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.log
import r3.io.skipFullBytes
import r3.source.Source

class LegacyBinaryPack(val src: Source) : Pack {
  val contentList = ArrayList<Content>()

  init {
    src.createInputStream().run {
      (if (this is BufferedInputStream) this else BufferedInputStream(this, 512 * 1024))
    }.use { input ->
      val dis = DataInputStream(input)

      var dataOffset = 0L
      try {
        while (true) {
          val pathLen = dis.readInt()
          if (pathLen < 0 || pathLen > 10_000_000) break

          val pathBytes = ByteArray(pathLen).also { dis.readFully(it) }
          val path = String(pathBytes, Charsets.UTF_8)

          val extLen = dis.readInt()
          if (extLen < 0 || extLen > 10_000_000) break

          val extBytes = ByteArray(extLen).also { dis.readFully(it) }
          val ext = String(extBytes, Charsets.UTF_8)

          val len = dis.readLong()
          val lastModified = dis.readLong()
          if (len < 0) break

          // Data follows two 4-byte lengths, both strings and 16 bytes of longs, e.g. path 10 and
          // ext 3 from offset 0 gives 37.
          val startOffset = dataOffset + 4 + pathLen + 4 + extLen + 16

          contentList += object : Content {
            override fun createInputStream(): InputStream {
              val input = src.createInputStream()
              input.skipFullBytes(startOffset)
              return BoundedInputStream(input, len)
            }

            override val path = path
            override val ext = ext
            override val length = len
            // Non-positive timestamps are reported as 0.
            override val lastModified = if (lastModified <= 0) 0L else lastModified

            override fun toString() =
              "$path $ext $len"
          }

          // Skipping the data puts the stream at the next record's header.
          dis.skipFullBytes(len)
          dataOffset = startOffset + len
        }
      } catch (_: EOFException) {
      } catch (e: Exception) {
        log(e)
      }
    }
  }

  override fun iterator() = contentList.iterator()
}
