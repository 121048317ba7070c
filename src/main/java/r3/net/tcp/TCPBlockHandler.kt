/*
 * Reassembles per-node block streams. handle() looks up each block's stream ID in the node's map:
 * a lone last block goes straight to contentHandler, a first block opens a TCPFileStream, and
 * later blocks are appended until the last one delivers the header and the finished file. Each
 * node owns a HashMap guarded by synchronizing on that map, plus a separate set of dead stream IDs
 * whose remaining blocks are dropped. Streams idle longer than streamTimeoutMs are pruned at the
 * start of every handle() call. onNodeClosed() or close() tears down whatever remains, and
 * node.notifyTransferState() is called whenever the active count changes.
 */
package r3.net.tcp

import java.util.concurrent.ConcurrentHashMap
import r3.io.log
import r3.util.srnd

/**
 * TCP block processor for binary protocol streams.
 *
 * A block that is both the first and the last of its stream is delivered directly via
 * [contentHandler] without a temp file. Otherwise the first block's data is kept as the
 * stream header and the following blocks are written to a [TCPFileStream].
 */
class TCPBlockHandler(
    private val tmpDir: java.io.File,
    private val maxConcurrentStreams: Int = 10,
    private val maxStreamSize: Long = 1L * 1024 * 1024 * 1024,
    private val streamTimeoutMs: Long = 5 * 60 * 1000,
    val fileStreamFactory: ((TCPNode, ByteArray) -> TCPFileStream)? = null,
    @Volatile var onStreamProgress: ((TCPNode, Long, ByteArray, Long) -> Unit)? = null,
    val contentHandler: (node: TCPNode, header: ByteArray?, file: java.io.File?) -> Unit
) : BlockHandler {

    /**
     * Per-stream state: the header bytes from the first block, the sink for later blocks, the time
     * of the last write used for pruning, the running byte count checked against maxStreamSize,
     * and the time of the last progress callback.
     */
    private class StreamData(
        val header: ByteArray,
        val fileStream: TCPFileStream,
        var lastWrite: Long,
        var bytesWritten: Long = 0,
        var lastProgressReport: Long = 0
    )

    // Per-node active streams map: node -> (streamID -> StreamData)
    // Stream IDs are scoped to a single connection.
    private fun streamsFor(node: TCPNode): HashMap<Long, StreamData> =
        nodeMaps.computeIfAbsent(node) { HashMap() }
    /**
     * The outer map is concurrent, but each inner HashMap is not, so every access to an inner map
     * in this class happens inside synchronized on that map.
     */
    private val nodeMaps = ConcurrentHashMap<TCPNode, HashMap<Long, StreamData>>()

    // Track streams that we've discarded/aborted per-node to avoid attempting to
    // resume them when a later finish block arrives. Store stream IDs so we only
    // drop blocks for that particular stream and not all subsequent streams.
    private fun deadStreamsFor(node: TCPNode): MutableSet<Long> =
        deadStreams.computeIfAbsent(node) { ConcurrentHashMap.newKeySet<Long>() }
    /**
     * Each node's dead-ID set is a concurrent key set, so it is read and written outside the
     * stream map lock.
     */
    private val deadStreams = ConcurrentHashMap<TCPNode, MutableSet<Long>>()

    /**
     * Returns the number of currently active (in-progress) streams for [node].
     * Returns 0 if the node has no tracked streams.
     */
    override fun activeStreamsCount(node: TCPNode): Int =
        nodeMaps[node]?.let { synchronized(it) { it.size } } ?: 0

    /**
     * Tries the JDK temp-file API first; if that throws, it builds a name from 32 random bytes in
     * base 32, and the file itself is created later when TCPFileStream opens its FileOutputStream.
     */
    private fun createTempFile(): java.io.File = try {
        java.io.File.createTempFile("r3tmp_", null, tmpDir)
    } catch (e: Exception) {
        // Fall back to a random file name inside tmpDir
        val bytes = srnd.getByteArray(32)
        val fn = java.math.BigInteger(1, bytes).toString(32)
        tmpDir.resolve(fn)
    }

    /**
     * Collects and removes stale IDs while holding the map lock and marks them dead, then closes
     * or deletes their sinks only after releasing the lock, so file I/O does not stall other
     * threads on this node.
     */
    private fun pruneStaleStreams(node: TCPNode) {
        val streams = nodeMaps[node] ?: return
        val dead = deadStreamsFor(node)
        val now = System.currentTimeMillis()
        val toDelete = ArrayList<Long>()
        val removed = ArrayList<StreamData>()
        synchronized(streams) {
            for ((id, cs) in streams) {
                // Example: with the default 300000 ms timeout, a stream last written at t=1000 is
                // pruned by a call at t=301001 or later.
                if (now - cs.lastWrite > streamTimeoutMs) {
                    toDelete.add(id)
                }
            }
            for (id in toDelete) {
                val cs = streams.remove(id)
                if (cs != null) {
                    removed.add(cs)
                    // add to dead set so subsequent blocks of this stream are ignored
                    if (dead.size > 200) dead.clear()
                    dead.add(id)
                    log("TCPBlockHandler: pruning stale stream $id")
                }
            }
        }

        // Close/delete resources
        for (r in removed) {
            try {
                // Sinks flagged deleteOnClose are discarded together with their file; the others
                // are closed, so their data is flushed and kept.
                if (r.fileStream.deleteOnClose) {
                    r.fileStream.delete()
                } else {
                    r.fileStream.close()
                }
            } catch (_: Exception) {}
        }

        // Notify transfer state callback that stream count changed
        if (removed.isNotEmpty()) {
            node.notifyTransferState()
        }
    }

    /**
     * Any exception, including the limit errors thrown below, lands in the outer catch, which logs
     * it, marks an unfinished stream's id dead and removes and closes this block's stream; nothing
     * propagates to the caller.
     */
    override fun handle(node: TCPNode, block: TCPBlock) {
        try {
            // Prune stale streams on each block for this node
            pruneStaleStreams(node)

            val dead = deadStreamsFor(node)
            // A dead ID's blocks are swallowed until its last block arrives, which clears the ID
            // so it can start a new stream later.
            if (dead.contains(block.id)) {
                // We already dropped / declared dead this stream, ignore any further blocks
                // except for cleanup when a finish arrives (we can remove the dead flag then).
                if (block.last) {
                    dead.remove(block.id)
                }
                return
            }

            val streams = streamsFor(node)
            val cs = synchronized(streams) { streams[block.id] }
            // No entry means either a one-block stream (first and last at once) or the opening
            // block of a new multi-part stream.
            if (cs == null) {
                if (block.last) {
                    // Standalone block: no header, deliver directly
                    contentHandler(node, block.data, null)
                } else {
                    // Start of multi-part stream: the block's data is kept as the stream header.
                    // Generate a temp-file-backed sink for incoming chunks.
                    synchronized(streams) {
                        // The count check and the insertion share one lock, so two new streams
                        // cannot both pass the check with only one slot left.
                        if (streams.size >= maxConcurrentStreams) {
                            throw java.io.IOException("Too many concurrent streams (max $maxConcurrentStreams)")
                        }
                        // A factory may return a sink over an existing file for resuming; the
                        // default creates a fresh temp file with delete-on-close.
                        val fs = fileStreamFactory?.invoke(node, block.data) ?: TCPFileStream(createTempFile())
                        // Capture current file length on resume so callbacks combine old+new bytes
                        val initialBytes = if (fs.file.exists()) fs.file.length() else 0L
                        streams[block.id] = StreamData(block.data, fs, System.currentTimeMillis(), bytesWritten = initialBytes)
                    }
                    node.notifyTransferState()
                }
            } else {
                // Continuation
                cs.fileStream.write(block.data)
                val now = System.currentTimeMillis()
                cs.lastWrite = now
                cs.bytesWritten += block.data.size
                // Exceeding the limit marks the stream dead before the connection is closed, so
                // its further blocks are ignored; the throw sends control to the cleanup in the
                // outer catch.
                if (cs.bytesWritten > maxStreamSize) {
                    dead.add(block.id)
                    val ex = java.io.IOException("Stream size limit exceeded (${maxStreamSize} bytes)")
                    log("TCPBlockHandler: $ex")
                    node.close()
                    throw ex
                }
                // Limit progress callback frequency to avoid hammering on high-throughput streams
                if (now - cs.lastProgressReport >= 250 || block.last) {
                    cs.lastProgressReport = now
                    // Callback failures are swallowed so a throwing listener cannot abort the
                    // transfer.
                    try { onStreamProgress?.invoke(node, block.id, cs.header, cs.bytesWritten) } catch (_: Exception) {}
                }
                if (block.last) {
                    // Stream complete: close, deliver to callback, and delete temp file.
                    // Ensure we remove cs from the streams map while holding the
                    // lock, but perform heavier I/O / callbacks after releasing the
                    // lock to avoid blocking other streams on the same node.
                    synchronized(streams) {
                        streams.remove(block.id)
                    }
                    node.notifyTransferState()
                    try {
                        try {
                            // close() joins the writer thread, so every queued chunk is on disk
                            // before contentHandler sees the file; a writer failure is rethrown
                            // here and the handler is skipped.
                            cs.fileStream.close()
                            // Registers a delete-on-close file for deletion at JVM exit in case
                            // neither the handler nor the delete below removes it; a kept file is not.
                            if (cs.fileStream.deleteOnClose) try { cs.fileStream.file.deleteOnExit() } catch (_: Exception) {}
                            contentHandler(node, cs.header, cs.fileStream.file)
                            if (cs.fileStream.deleteOnClose) {
                                cs.fileStream.delete()
                            }
                        } catch (e: Exception) {
                            log("TCPBlockHandler: error delivering final file to handler: $e")
                            try { if (cs.fileStream.deleteOnClose) cs.fileStream.delete() } catch (_: Exception) {}
                        }
                    } finally {
                        // The finally runs after success or failure; a repeated delete() only
                        // re-checks whether the file exists.
                        try { if (cs.fileStream.deleteOnClose) cs.fileStream.delete() } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            log("TCPBlockHandler: $e")
            // A stream that failed before its last block is marked dead, so its later blocks are
            // dropped rather than opening a new stream or arriving as a message of their own.
            if (!block.last) deadStreams[node]?.add(block.id)
            // cleanup current stream if any
            try {
                // Reads nodeMaps directly rather than calling streamsFor, so cleanup never creates
                // a map for the node.
                val streams = nodeMaps[node]
                val cs = streams?.let { synchronized(it) { it.remove(block.id) } }
                if (cs != null) {
                    node.notifyTransferState()
                    try { cs.fileStream.close() } catch (_: Exception) {}
                    // Only the file is deleted here, since the stream was already closed on the
                    // line above.
                    if (cs.fileStream.deleteOnClose) {
                        cs.fileStream.file.delete()
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Drops the node's dead-ID set and stream map first, so later handle() calls start empty, then
     * disposes of the collected sinks outside the lock.
     */
    override fun onNodeClosed(node: TCPNode) {
        deadStreams.remove(node)
        val streams = nodeMaps.remove(node) ?: return
        val removed = synchronized(streams) {
            val list = streams.values.toList()
            streams.clear()
            list
        }
        for (cs in removed) {
            try {
                if (cs.fileStream.deleteOnClose) {
                    cs.fileStream.delete()
                } else {
                    cs.fileStream.close()
                }
            } catch (_: Exception) {}
        }
        // Reached only when the node had a stream map, even if that map was already empty.
        node.notifyTransferState()
    }

    override fun close() {
        // close or delete any outstanding streams for all nodes
        val keys = nodeMaps.keys.toList()
        // Iterates a snapshot of the keys because onNodeClosed removes entries from nodeMaps.
        for (n in keys) onNodeClosed(n)
    }
}
