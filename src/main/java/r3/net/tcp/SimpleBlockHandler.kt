/*
 * Reassembles each node's blocks, keyed by block id, into single messages and hands them to
 * contentHandler. The first non-final block of an id becomes the stream's header, and later blocks
 * accumulate in a buffer. A final block with no open stream is delivered alone with a null body.
 * Each node has its own map of open streams, guarded by synchronizing on that map, plus a set of
 * dead ids whose remaining blocks are dropped. Every change to the number of open streams is
 * followed by node.notifyTransferState().
 */
package r3.net.tcp

import r3.io.log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Simple implementation of a block handler.
 *
 * Reassembles data into contiguous byte arrays: maintains a map of stream IDs
 * to buffers and passes the final assembled data to a handler.
 *
 * Supports DOS protection via configurable limits on concurrent streams,
 * maximum stream size, and idle stream timeout.
 *
 * This is an adequate (if small) strategy for dealing with text data
 * that is smaller than a fixed size, but is not suitable for large files.
 */
public class SimpleBlockHandler(
  private val maxConcurrentStreams: Int = 10,
  private val maxStreamSize: Int = 16 * 1024 * 1024, // 16 MB
  private val streamTimeoutMs: Long = 60_000L, // 60 seconds
  public val contentHandler: (TCPNode, ByteArray, ByteArray?) -> Unit = {_,_,_ -> }
) : BlockHandler {

  // The outer map is concurrent, but each inner HashMap is not, so every access to an inner map is
  // wrapped in synchronized on that map.
  private val nodeMaps = ConcurrentHashMap<TCPNode,HashMap<Long,MemoryStreamData>>()
  // Holds ids whose streams were evicted or exceeded the size limit; blocks still arriving for
  // them are discarded until a last block clears the id.
  private val deadStreams = ConcurrentHashMap<TCPNode, MutableSet<Long>>()

  // computeIfAbsent creates the node's map on first use, so even a single-block message registers
  // the node.
  private fun streamsFor(node: TCPNode): HashMap<Long, MemoryStreamData> =
    nodeMaps.computeIfAbsent(node) { HashMap() }

  private fun deadStreamsFor(node: TCPNode): MutableSet<Long> =
    deadStreams.computeIfAbsent(node) { java.util.concurrent.ConcurrentHashMap.newKeySet() }

  public override fun activeStreamsCount(node: TCPNode): Int {
    // Reads nodeMaps directly rather than through streamsFor, so a query never creates state for
    // an unknown node.
    val streams = nodeMaps[node] ?: return 0
    synchronized(streams) { return streams.size }
  }

  /** Remove streams that have been idle longer than [streamTimeoutMs],
   *  marking their IDs as dead so later blocks for them are dropped. */
  private fun pruneStaleStreams(node: TCPNode) {
    val streams = nodeMaps[node] ?: return
    val dead = deadStreamsFor(node)
    val now = System.currentTimeMillis()
    var evicted = false
    synchronized(streams) {
      val iter = streams.iterator()
      while (iter.hasNext()) {
        val (id, data) = iter.next()
        // With the default 60000 ms timeout, a stream last written at t=0 is evicted by any block
        // handled for this node at t=60001 or later.
        if (now - data.lastWrite > streamTimeoutMs) {
          iter.remove()
          // Caps the dead set by wiping it once it holds more than 200 ids; ids forgotten this way
          // are treated as new ids afterwards.
          if (dead.size > 200) dead.clear()
          dead.add(id)
          log("SimpleBlockHandler: pruning stale stream $id")
          evicted = true
        }
      }
    }
    // Notifies once, after the lock is released, and only if something was evicted.
    if(evicted) {
      node.notifyTransferState()
    }
  }

  public override fun handle(node: TCPNode, block: TCPBlock) {
    try {
      // Prune stale streams on each incoming block to guard against idle abuse
      pruneStaleStreams(node)

      // Silently drop blocks for streams we already killed
      val dead = deadStreamsFor(node)
      if (dead.contains(block.id)) {
        if (block.last) {
          dead.remove(block.id) // stream fully drained, clear the dead marker
        }
        return
      }

      val streams = streamsFor(node)
      val streamData = synchronized(streams) { streams[block.id] }

      if (streamData == null) {
        if (block.last) {
          // A last block with no open stream is a complete one-block message: its data is passed
          // as the header and the body is null.
          contentHandler(node, block.data, null)
        } else {
          synchronized(streams) {
            // This throw is caught below and only logged, so the block is dropped while the
            // connection stays open; the id is marked dead so the rest of the stream is dropped too.
            if (streams.size >= maxConcurrentStreams) {
              dead.add(block.id)
              throw IOException("Too many concurrent streams (max $maxConcurrentStreams)")
            }
            // The first block's data is kept as the header and never written to the buffer, so it
            // is excluded from the size check.
            streams[block.id] = MemoryStreamData(block.data)
          }
          node.notifyTransferState()
        }
      } else {
        // Check accumulated size limit
        if (streamData.buffer.size() + block.data.size > maxStreamSize) {
          // With the 16 MiB default, a buffer holding 16 MiB minus 10 bytes plus a 64 KiB block
          // trips the limit; marking the id dead first drops any blocks still in flight.
          dead.add(block.id)
          synchronized(streams) { streams.remove(block.id) }
          node.notifyTransferState()
          val e = IOException("Stream size limit exceeded ($maxStreamSize bytes)")
          log("SimpleBlockHandler: $e")
          // Unlike the concurrency limit, exceeding the size closes the whole connection; the
          // rethrown exception is then logged by the catch below.
          node.close()
          throw e
        }

        streamData.buffer.write(block.data)
        // Refreshes the idle timer so that pruneStaleStreams measures from the latest append.
        streamData.lastWrite = System.currentTimeMillis()
        if (block.last) {
          // The stream is removed before contentHandler runs, so the id is free for reuse even if
          // the handler fails.
          synchronized(streams) { streams.remove(block.id) }
          node.notifyTransferState()
          // The body is the data of every block after the first, concatenated in arrival order.
          contentHandler(node, streamData.header, streamData.buffer.toByteArray())
        }
      }
    } catch (e: Exception) {
      log("SimpleBlockHandler: $e")
      // Any failure, including one from contentHandler, discards this id's open stream if one
      // exists; notification fires only when something was actually removed.
      val streams = nodeMaps[node]
      if (streams != null) {
        val removed = synchronized(streams) { streams.remove(block.id) }
        if (removed != null) {
          node.notifyTransferState()
        }
      }
    }
  }

  public override fun onNodeClosed(node: TCPNode) {
    // Dead ids are dropped as well, since they only filter blocks from this node.
    deadStreams.remove(node)

    // Reclaim all buffered stream memory for this node
    val streams = nodeMaps.remove(node) ?: return
    // Clears under the map's lock because another thread may still hold this map from an earlier
    // lookup.
    synchronized(streams) { streams.clear() }
    node.notifyTransferState()
  }

  /**
   * Clear out the stream state of every known node
   */
  public override fun close() {
    // Copies the keys first because onNodeClosed removes entries from nodeMaps during the loop.
    nodeMaps.keys.toList().forEach { onNodeClosed(it) }
  }

  // Represents one partly received stream: the first block's data, the concatenation of later
  // blocks, and the time of the last append in epoch milliseconds.
  private class MemoryStreamData(
    val header: ByteArray,
    val buffer: ByteArrayOutputStream = ByteArrayOutputStream(),
    var lastWrite: Long = System.currentTimeMillis()
  )

}
