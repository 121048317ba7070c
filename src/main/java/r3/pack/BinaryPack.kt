/*
 * Reads and writes a pack made of consecutive segments, each holding a fixed header, an index of
 * entries and then the entries' payloads back to back. The companion writers build the whole index
 * in memory first, so that its size and CRC32 can go into the header before any payload is
 * streamed out; delete writes a segment that holds only tombstones. On construction the pack walks
 * every segment in order, checks each header, applies tombstones to the entries already seen and
 * records each live entry's absolute payload offset. Entries reopen the source whenever they are
 * read and skip to that offset, so the source must stay readable and unchanged for as long as the
 * pack is used.
 */
package r3.pack

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.util.zip.CRC32

import r3.content.Content
import r3.io.BoundedInputStream
import r3.io.Writable
import r3.io.log
import r3.io.skipFullBytes
import r3.source.Sink
import r3.source.Source
import r3.source.copyTo

/**
 * A [Pack] implementation using a compact binary container format.
 *
 * The format uses a Magic/Version/Table/Data structure with 64-bit lengths.
 * A pack consists of one or more consecutive segments, each following this structure:
 * ```
 * [Magic: "R3PK" (4 bytes)] [Version: short (2 bytes)] [EntryCount: int (4 bytes)]
 * [TotalSpan: long (8 bytes)] [IndexDataSize: int (4 bytes)] [CRC32: int (4 bytes)]
 * [Index Table: per entry a flag byte, length-prefixed strings for path/type, length/lastModified as longs]
 * [Concatenated Binary Payloads]
 * ```
 *
 * An Index Table entry carrying the deleted flag removes all earlier entries with the same path.
 */
open class BinaryPack(val src: Source) : Pack, Writable {

    /**
     * Live entries in file order, filled only by init; a tombstone removes earlier entries with
     * its path, but two active entries with the same path and no tombstone between them both
     * remain.
     */
    protected val contentList = ArrayList<Content>()

    companion object {
        // "R3PK"
        const val MAGIC_INDEX = 0x5233504B
        const val VERSION: Short = 1
        // 26 bytes = 4 magic + 2 version + 4 entry count + 8 total span + 4 index size + 4 CRC;
        // init adds the index size to this to find where a segment's payloads begin.
        const val HEADER_SIZE = 26L

        // Any flag byte other than these two makes init stop parsing at that entry.
        const val FLAG_ACTIVE: Byte = 0
        const val FLAG_DELETED: Byte = 1

        // Limits are byte counts checked on both write and read; on read they are tested before
        // any array is allocated, so a corrupt length field cannot request a huge buffer.
        const val MAX_PATH_LENGTH = 4096
        const val MAX_TYPE_LENGTH = 128
        const val MAX_INDEX_DATA_SIZE = 100_000_000
        const val MAX_ENTRY_COUNT = 10_000_000

        // Writes a 4-byte length and then the UTF-8 bytes; the limit applies to encoded bytes, so
        // a path of 2000 two-byte characters (4000 bytes) passes while one of 2100 (4200 bytes)
        // throws.
        private fun writeSafeString(dos: DataOutputStream, s: String, maxLength: Int) {
            val bytes = s.toByteArray(Charsets.UTF_8)
            if (bytes.size > maxLength) throw IOException("String exceeds maximum allowed length of $maxLength: ${bytes.size}")
            dos.writeInt(bytes.size)
            dos.write(bytes)
        }

        // Mirror of writeSafeString: a negative or oversized length throws before allocation, and
        // readFully throws EOFException if the index blob ends early.
        private fun readSafeString(dis: DataInputStream, maxLength: Int): String {
            val size = dis.readInt()
            if (size < 0 || size > maxLength) throw IOException("Invalid string length: $size (max: $maxLength)")
            val bytes = ByteArray(size)
            dis.readFully(bytes)
            return String(bytes, Charsets.UTF_8)
        }

        /**
         * Detects if the provided source contains an R3PK magic header.
         */
        fun isNewFormat(source: Source): Boolean {
            return try {
                source.createInputStream().use { input ->
                    val magicBytes = ByteArray(4)
                    // Loops because a single read may return fewer bytes than requested.
                    var bytesRead = 0
                    while (bytesRead < 4) {
                        val read = input.read(magicBytes, bytesRead, 4 - bytesRead)
                        if (read < 0) break
                        bytesRead += read
                    }
                    // An empty source, or one shorter than four bytes, is reported as not being
                    // this format.
                    if (bytesRead != 4) return@use false
                    // Combines the bytes most significant first, the same order
                    // DataOutputStream.writeInt uses when the writers emit the magic.
                    val magic = (magicBytes[0].toInt() shl 24) or
                                (magicBytes[1].toInt() shl 16) or
                                (magicBytes[2].toInt() shl 8) or
                                (magicBytes[3].toInt())
                    magic == MAGIC_INDEX
                }
            } catch (_: Exception) {
                // Any failure to open or read the source also counts as not this format, so open
                // falls back to the legacy reader.
                false
            }
        }

        /**
         * Smart factory that detects the correct pack class based on the magic header.
         */
        fun open(source: Source): Pack {
            return if(isNewFormat(source)) {
                BinaryPack(source)
            }
            else {
                // Every source without the magic goes here, including empty and unreadable ones.
                LegacyBinaryPack(source)
            }
        }

        fun createWithProgress(
            content: Iterable<Content>,
            sink: Sink,
            bufferSize: Int = 512 * 1024,
            onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }
        ) {
            // A plain iterable is materialised once because the items are walked three times (sum,
            // index, payloads) and must come back identical each time.
            val list = if (content is Collection<Content>) content else content.toList()

            // Progress and the index both rely on each item's declared length; the payload loop
            // copies whatever the item's stream yields, so the two must match or init's computed
            // offsets drift.
            val totalBytes = list.sumOf { it.length }
            val totalFiles = list.size

            val buffer = ByteArray(bufferSize)
            // Only wrap with BufferedOutputStream if the sink doesn't already provide one.
            // This avoids double-buffering when the provider already returns buffered output
            val osRaw = sink.createOutputStream()
            val osBuffered = if (osRaw is BufferedOutputStream) osRaw else osRaw.buffered(bufferSize)
            osBuffered.use { fos ->
                DataOutputStream(fos).use { dos ->
                    // First pass: Calculate and write the dynamic binary index metadata
                    val indexOut = ByteArrayOutputStream()
                    // The index goes to memory first because the header that precedes it needs its
                    // byte size and CRC.
                    val metaDos = DataOutputStream(indexOut)
                    var calcTotalSpan = 0L

                    for (item in list) {
                        metaDos.writeByte(FLAG_ACTIVE.toInt())
                        writeSafeString(metaDos, item.path, MAX_PATH_LENGTH)
                        writeSafeString(metaDos, item.ext, MAX_TYPE_LENGTH)
                        metaDos.writeLong(item.length)
                        metaDos.writeLong(item.lastModified)
                        // Sum of declared lengths; init rejects a segment whose index lengths do
                        // not add up to this header value.
                        calcTotalSpan += item.length
                    }
                    metaDos.flush()
                    val indexBytes = indexOut.toByteArray()
                    val crc32 = CRC32()
                    crc32.update(indexBytes)
                    // CRC32 gives an unsigned 32-bit value in a Long; toInt keeps its low 32 bits,
                    // and init compares in the same int form.
                    val crcValue = crc32.value.toInt()

                    // Field order must match the reads in init exactly: int, short, int, long,
                    // int, int, then the index bytes.
                    dos.writeInt(MAGIC_INDEX)
                    dos.writeShort(VERSION.toInt())
                    dos.writeInt(list.size)
                    dos.writeLong(calcTotalSpan)
                    dos.writeInt(indexBytes.size)
                    dos.writeInt(crcValue)
                    dos.write(indexBytes)

                    // Second pass: Stream payloads dynamically sequentially
                    var bytesProcessed = 0L
                    var filesProcessed = 0

                    for (item in list) {
                        item.createInputStream().use { bis ->
                            var bytesRead: Int
                            // Ends only at -1; reads of zero bytes are skipped, so onProgress
                            // fires only after bytes are actually written.
                            while (bis.read(buffer).also { bytesRead = it } >= 0) {
                                if (bytesRead > 0) {
                                    dos.write(buffer, 0, bytesRead)
                                    bytesProcessed += bytesRead
                                    onProgress(bytesProcessed, totalBytes, item.path)
                                }
                            }
                        }
                        filesProcessed++
                        if(totalBytes == 0L) {
                            onProgress(filesProcessed.toLong(), totalFiles.toLong(), item.path)
                        }
                        else {
                            onProgress(bytesProcessed, totalBytes, item.path)
                        }
                    }
                }
            }
        }

        fun appendWithProgress(
            content: Iterable<Content>,
            sink: Sink,
            bufferSize: Int = 512 * 1024,
            onProgress: (Long, Long, String) -> Unit = { _, _, _ -> }
        ) {
            // Writes a complete segment exactly like createWithProgress; whether it lands after
            // existing segments depends on how the sink opens its stream, and init reads any
            // number of consecutive segments.
            createWithProgress(content, sink, bufferSize, onProgress)
        }

        fun create(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) {
            val list = if (content is Collection<Content>) content else content.toList()
            val totalFiles = list.size.toDouble()
            var fileCount = 0
            createWithProgress(list, sink, onProgress = { index, totalBytes, _ ->
                if (totalBytes > 0) {
                    // The second argument is either the byte total or, for all-empty content, the
                    // file count, so the ratio is a percentage either way, e.g. 250 of 1000 bytes
                    // gives 25 and the second of four empty files gives 50.
                    progress(((index.toDouble() / totalBytes) * 100).toInt().coerceIn(0, 100))
                } else {
                    fileCount++
                    if (totalFiles > 0) {
                        progress(((fileCount / totalFiles) * 100).toInt().coerceIn(0, 100))
                    }
                }
            })
        }

        fun append(content: Iterable<Content>, sink: Sink, progress: (Int) -> Unit = {}) {
            // Same as create; see appendWithProgress for how the segment ends up after existing
            // data.
            create(content, sink, progress)
        }

        fun delete(paths: Iterable<String>, sink: Sink) {
            val pathList = if (paths is Collection<String>) paths else paths.toList()
            // An empty path list writes nothing at all, not even a header.
            if (pathList.isEmpty()) return

            // Only wrap with BufferedOutputStream if the sink doesn't already provide one.
            // This avoids double-buffering when the provider already returns buffered output
            val osRaw = sink.createOutputStream()
            val osBuffered = if (osRaw is BufferedOutputStream) osRaw else osRaw.buffered(512 * 1024)
            osBuffered.use { fos ->
                DataOutputStream(fos).use { dos ->
                    // We create a deletion index.
                    val indexOut = ByteArrayOutputStream()
                    val metaDos = DataOutputStream(indexOut)
                    for (path in pathList) {
                        metaDos.writeByte(FLAG_DELETED.toInt())
                        writeSafeString(metaDos, path, MAX_PATH_LENGTH)
                        // Tombstone fields: an empty type, a length of zero so it adds nothing to
                        // the span, and the current time; init uses only its flag and path.
                        writeSafeString(metaDos, "", MAX_TYPE_LENGTH)
                        metaDos.writeLong(0L) // contentLength set to 0
                        metaDos.writeLong(System.currentTimeMillis())
                    }
                    metaDos.flush()
                    val indexBytes = indexOut.toByteArray()
                    val crc32 = CRC32()
                    crc32.update(indexBytes)
                    val crcValue = crc32.value.toInt()

                    dos.writeInt(MAGIC_INDEX)
                    dos.writeShort(VERSION.toInt())
                    dos.writeInt(pathList.size)
                    // The entry count equals the number of tombstones, and a span of 0 matches
                    // their zero lengths, so init's span check passes.
                    dos.writeLong(0L) // totalSpan is 0 as no payloads exist
                    dos.writeInt(indexBytes.size)
                    dos.writeInt(crcValue)
                    dos.write(indexBytes)
                }
            }
        }

        fun compact(source: Source, sink: Sink, progress: (Int) -> Unit = {}) {
            val pack = BinaryPack(source)
            // Parsing the source drops tombstoned entries, and the live ones are written as a
            // single segment; payloads are streamed from the source while the sink is written, so
            // the source must remain readable throughout.
            create(pack, sink, progress)
        }
    }

    init {
        src.createInputStream().buffered(512 * 1024).use {
            val dis = DataInputStream(it)
            // Absolute offset of the current segment's header, advanced past each segment's
            // payloads once it is parsed.
            var payloadStartOffset = 0L

            // The loop ends on EOFException or on any other error; entries already added stay,
            // even those from the failing segment's index, and a segment cut short mid-read ends
            // parsing the same way a clean end does.
            while (true) {
                try {
                    // Read Magic
                    val magic = dis.readInt()
                    if (magic != MAGIC_INDEX) {
                        throw IOException("Invalid BinaryPack magic: 0x${Integer.toHexString(magic)}")
                    }

                    // Read Version
                    val version = dis.readShort()
                    if (version != VERSION) {
                        throw IOException("Unsupported BinaryPack version: $version")
                    }

                    // Read Entry Count and Total Span
                    val entryCount = dis.readInt()
                    if (entryCount < 0 || entryCount > MAX_ENTRY_COUNT) {
                        throw IOException("Invalid entryCount: $entryCount")
                    }
                    val totalSpan = dis.readLong()

                    // Verify Total Span
                    if(totalSpan < 0) {
                        throw IOException("Invalid totalSpan: $totalSpan")
                    }
                    // Read Metadata Blob for CRC verification
                    val indexDataSize = dis.readInt()
                    if (indexDataSize < 0 || indexDataSize > MAX_INDEX_DATA_SIZE) {
                        throw IOException("Invalid indexDataSize: $indexDataSize")
                    }
                    val crc32 = dis.readInt()
                    val blob = ByteArray(indexDataSize)
                    dis.readFully(blob)

                    val verifyCrc = CRC32()
                    verifyCrc.update(blob)
                    // Compared as ints, matching how the writers stored the value.
                    if (verifyCrc.value.toInt() != crc32) {
                        throw IOException("CRC32 mismatch in BinaryPack index header")
                    }

                    val headerSize = HEADER_SIZE + indexDataSize
                    // payload start begins directly after header + blob
                    val currentPayloadOffset = payloadStartOffset + headerSize

                    var accumulatedSpan = 0L
                    DataInputStream(blob.inputStream()).use { blobDis ->
                        for (i in 0 until entryCount) {
                            // Read flag
                            val flag = blobDis.readByte()
                            val path = readSafeString(blobDis, MAX_PATH_LENGTH)
                            val ext = readSafeString(blobDis, MAX_TYPE_LENGTH)
                            val contentLength = blobDis.readLong()
                            val lastModifiedRaw = blobDis.readLong()
                            // removeAll affects only entries already in contentList, including
                            // earlier ones in the same segment; an active entry that comes after
                            // the tombstone is kept.
                            if (flag == FLAG_DELETED) {
                                // If deleted, remove earlier entries with the same path from the contentList
                                contentList.removeAll { it.path == path }
                            } else if (flag == FLAG_ACTIVE) {
                                if (contentLength < 0) {
                                    throw IOException("Invalid content length: $contentLength")
                                }
                                // Clamp non-positive timestamps to 0
                                val lastModified = if (lastModifiedRaw <= 0) 0L else lastModifiedRaw

                                // compute the physical offset for this entry's payload
                                val entryPhysicalPos = currentPayloadOffset + accumulatedSpan

                                // advance accumulator for the next entry
                                accumulatedSpan += contentLength

                                // Each entry captures its own offset and length; every read opens
                                // a fresh source stream, skips to the offset and bounds it to the
                                // length, so reads are independent, e.g. payloads of 10 and 5
                                // bytes starting at 66 are read from 66 and 76.
                                contentList.add(object : Content {
                                    override val path = path
                                    override val ext = ext
                                    override val lastModified = lastModified
                                    override val length = contentLength
                                    override fun createInputStream(): InputStream {
                                        // OffsetSource closes its stream when a segment cut short fails the skip
                                        val stream = OffsetSource(src, entryPhysicalPos).createInputStream()
                                        return BoundedInputStream(stream, contentLength)
                                    }
                                    override fun toString(): String = "$path $ext $contentLength"
                                })
                            } else {
                                throw IOException("Unknown entry flag: $flag")
                            }
                        }
                    }
                    // Double check that the sum of all contentLengths in this blob equals the totalSpan in header
                    if (accumulatedSpan != totalSpan) {
                        throw IOException("Index totalSpan mismatch: expected $totalSpan, got $accumulatedSpan")
                    }

                    // Skip the payload to reach the next header
                    dis.skipFullBytes(totalSpan)
                    // The next header follows directly after this segment's payloads, e.g. 66 + 15
                    // = 81 in the example above.
                    payloadStartOffset = currentPayloadOffset + totalSpan
                } catch (e: EOFException) {
                    // Normal end of file reached
                    break
                } catch (e: Exception) {
                    // Other failures, such as a wrong magic, a CRC mismatch or an unknown flag,
                    // are logged and stop parsing without throwing from the constructor.
                    log(e)
                    break
                }
            }
        }
    }

    override fun write(dos: DataOutputStream) {
        // Copies the source byte for byte, so tombstones and the payloads they hide are kept;
        // compact is what drops them.
        src.copyTo(dos)
    }

    /**
     * Iterates the live entries in the order they were parsed.
     */
    override fun iterator(): Iterator<Content> = contentList.iterator()
}
