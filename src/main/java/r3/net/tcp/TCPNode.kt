/*
 * Carries TCPBlock frames over one TCP socket, using a reader thread and a writer thread started
 * in init. Incoming blocks are decrypted with rxCipher if set, then routed to
 * bridgeBlockInterceptor when the id is -2 or lower, or to the BlockHandler otherwise. Outgoing
 * data is split into blocks that share one random id. Each block is encrypted with txCipher under
 * txLock and placed on a bounded deque that only the writer thread drains, so the order of
 * encryption and the order on the wire agree. Handshake entries are flushed at once and counted,
 * so priority blocks never jump ahead of them. close() runs once: it fires onClose, clears the
 * queue, queues a stop marker with id -1 and closes the socket, and either thread calls it when it
 * exits.
 */
package r3.net.tcp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import r3.io.Writable
import r3.io.closeAll
import r3.io.isNormalSocketClose
import r3.io.log
import r3.io.readMaxBytes
import r3.io.serialize
import r3.source.Source
import r3.thread.pthread
import r3.util.srnd

/**
 * The protected primary constructor accepts a null socket; in that case no streams or threads
 * exist and isClosed() depends only on closeRequested.
 */
open class TCPNode protected constructor(
    private val socket: Socket?,
    val blockHandler: BlockHandler,
    open val remoteAddress: InetSocketAddress,
    open val remotePort: Int = remoteAddress.port
) : Closeable {
    /**
     * Requires a connected socket whose remote address is an InetSocketAddress, since both address
     * arguments are cast from remoteSocketAddress.
     */
    constructor(
        socket: Socket,
        blockHandler: BlockHandler = SimpleBlockHandler()
    ) : this(
        socket = socket,
        blockHandler = blockHandler,
        remoteAddress = socket.remoteSocketAddress as InetSocketAddress,
        remotePort = (socket.remoteSocketAddress as InetSocketAddress).port
    )

    /**
     * Routes inbound blocks through a SimpleBlockHandler built around the given callback.
     */
    constructor(
        socket: Socket,
        contentHandler: ((TCPNode, ByteArray, ByteArray?) -> Unit)
    ) : this(
        socket = socket,
        blockHandler = SimpleBlockHandler(contentHandler = contentHandler)
    )

    /**
     * Routes inbound blocks through a TCPBlockHandler built with tempDir, whose callback receives
     * a File.
     */
    constructor(
        socket: Socket,
        tempDir: File,
        contentHandler: ((TCPNode, ByteArray?, File?) -> Unit)
    ) : this(
        socket = socket,
        blockHandler = TCPBlockHandler(tempDir, contentHandler = contentHandler)
    )

    /**
     * Invoked at most once: close() clears it before calling it, and any exception it throws is
     * ignored.
     */
    @Volatile
    var onClose: (() -> Unit)? = null

    /**
     * Set by close() as its once-only guard; the send methods return early once it is true.
     */
    @Volatile
    protected var closeRequested: Boolean = false

    // Callback for cooperative bridges that need to intercept bridge-control
    // blocks (id <= -2L) before they reach the normal inbound stream path.
    @Volatile
    var bridgeBlockInterceptor: ((TCPNode, TCPBlock) -> Unit)? = null

    /**
     * Encryption ciphers for this connection. When null, data is sent in plaintext.
     * This class is wire-protocol agnostic — callers configure encryption externally.
     */
    @Volatile
    var txCipher: TransportCipher? = null

    /**
     * Read by the reader thread once per block, with the block id and last flag passed to decrypt,
     * so it must be in place before the peer's first encrypted block arrives.
     */
    @Volatile
    var rxCipher: TransportCipher? = null

    /** Internal write-queue entry. Separates handshake responses from data so
     *  priority blocks can skip ahead without leapfrogging the handshake. */
    private class OutboundEntry(val block: TCPBlock, val isHandshake: Boolean = false)

    /**
     * Holds at most 100 entries; the writer thread is its only consumer, and enqueueBlock waits or
     * gives up while it is full.
     */
    private val outDeque = LinkedBlockingDeque<OutboundEntry>(100)

    /**
     * Both streams use 512 KiB buffers and are null exactly when socket is null.
     */
    private val dis = if (socket != null) DataInputStream(BufferedInputStream(socket.getInputStream(), 512 * 1024)) else null
    private val dos = if (socket != null) DataOutputStream(BufferedOutputStream(socket.getOutputStream(), 512 * 1024)) else null

    /** Synchronized TX path so encrypt+enqueue is atomic. Blocks are
     *  encrypted under this lock before they are enqueued, so block ordering
     *  in the deque must match IV counter increment order. This lock must
     *  not be held while blocking on outDeque.put (deadlock risk). */
    protected val txLock = Any()

    /**
     * Counts handshake entries that are queued but not yet written and flushed; while it is
     * non-zero, priority blocks go to the tail instead of the head.
     */
    private val pendingHandshakeBlocks = AtomicInteger(0)

    /** Timestamp when this connection was established (ms since epoch). */
    val connectedAtMs: Long = System.currentTimeMillis()

    /** Timestamp of the most recent read (ms since epoch). */
    @Volatile
    var lastActivityMs: Long = connectedAtMs
        /**
         * Set only by the reader thread, after each block is read and decrypted.
         */
        protected set

    /** Timestamp of the most recent write to the socket (ms since epoch). */
    @Volatile
    var lastWriteMs: Long = connectedAtMs
        /**
         * Also drives the 30-second stall check in enqueueBlock.
         */
        protected set

    /**
     * Counts concurrent send(header, istream) calls; incremented before the header block and
     * decremented in finally.
     */
    private val activeSendStreams = AtomicInteger(0)

    /** Number of outbound streams currently being sent from this node. */
    val activeSendStreamsCount: Int get() = activeSendStreams.get()

    /** Number of inbound streams currently being received on this node. */
    val activeReceiveStreams: Int
        get() = blockHandler.activeStreamsCount(this)

    /** True if any outbound streams are in progress. */
    val isSending: Boolean get() = activeSendStreams.get() > 0

    /** True if any inbound streams are in progress. */
    val isReceiving: Boolean get() = blockHandler.activeStreamsCount(this) > 0

    /** True if any transfers (inbound or outbound) are in progress. */
    val isTransferring: Boolean get() = isSending || isReceiving

    /** Callback fired when transfer state changes. Receives true when transfers
     *  start, false when all transfers complete. */
    @Volatile
    var onTransferStateChanged: ((Boolean) -> Unit)? = null

    /** Invoke the transfer state callback with the current state. */
    internal fun notifyTransferState() {
        // Read once so the callback sees one consistent value; any exception the callback throws
        // is swallowed.
        val transferring = isTransferring
        try { onTransferStateChanged?.invoke(transferring) } catch (e: Exception) {}
    }
    
    init {
        if (socket != null && dis != null && dos != null) {
            try {
                // Disables Nagle batching and enables keepalive; a failure here is only logged,
                // and the threads still start.
                socket.tcpNoDelay = true
                socket.keepAlive = true
            } catch (e: Exception) {
                log("TCPNode: Failed to set socket options: $e")
            }
            pthread {
                try {
                    while (!Thread.currentThread().isInterrupted) {
                        val block = TCPBlock.read(dis)
                        val cipher = rxCipher
                        val decryptedBlock = if (cipher != null) {
                            // Only the payload is decrypted; the id and last flag are copied
                            // unchanged, so the routing below uses the id as received.
                            TCPBlock(
                                id = block.id,
                                data = cipher.decrypt(block.id, block.last, block.data),
                                last = block.last
                            )
                        } else {
                            block
                        }
                        lastActivityMs = System.currentTimeMillis()
                        // These ids never reach blockHandler; with no interceptor set they are
                        // dropped.
                        if (decryptedBlock.id <= -2L) {
                            bridgeBlockInterceptor?.invoke(this, decryptedBlock)
                            continue
                        }
                        blockHandler.handle(this, decryptedBlock)
                    }
                } catch (t: Throwable) {
                    if (!t.isNormalSocketClose(socket)) {
                        log("TCPNode readThread: $t for $this")
                    }
                } finally {
                    // Any exit, including a read error, closes the whole node, which also stops
                    // the writer through the stop marker.
                    close()
                }
            }
            pthread {
                try {
                    var lastFlushNs = System.nanoTime()
                    var bytesSinceFlush = 0L
                    while (!Thread.currentThread().isInterrupted) {
                        val entry = outDeque.take()
                        val block = entry.block
                        // This is the stop marker queued by close(); user blocks cannot carry -1
                        // because send ids have the sign bit cleared.
                        if (block.id == TCPBlock.CLOSE_SENTINEL_ID) {
                            /* Send a flush command. Used to flush on "stream-end"
                             * data markers. */
                            dos.flush()
                            break
                        }
                        /* Blocks that make it to the write thread have already
                         * been encrypted by enqueueBlock() under txLock. */
                        block.write(dos)
                        lastWriteMs = System.currentTimeMillis()
                        // Flushing first and only then decrementing the counter keeps priority
                        // blocks behind the handshake until it is on the wire.
                        if (entry.isHandshake) {
                            // Handshake responses must be immediately visible
                            // to the peer before any subsequent bridge/session
                            // blocks are considered.
                            dos.flush()
                            pendingHandshakeBlocks.decrementAndGet()
                        }
                        // Counts payload bytes only. Example: a run of non-last 65536-byte blocks,
                        // with the queue never empty, flushes after the 64th block, when the total
                        // reaches 4194304.
                        bytesSinceFlush += block.data.size
                        /* Flush when the queue drains, when a "stream-end"
                         * data marker is detected, or whenever the buffered
                         * byte count reaches 4 MB. */
                        val maxUnflushedBytes = 4 * 1024 * 1024
                        if (outDeque.isEmpty() || block.last || bytesSinceFlush >= maxUnflushedBytes) {
                            dos.flush()
                        } else {
                            // Skipping ahead leaves lastFlushNs and bytesSinceFlush untouched, so
                            // the next flush measures the whole batch.
                            continue
                        }

                        // Pause briefly after slow flushes of at least 1 MB.
                        val flushMs = (System.nanoTime() - lastFlushNs) / 1_000_000
                        // flushMs is the time since the previous flush, so it covers writing as
                        // well as flushing. Example: 1 MB or more taking 100 ms gives a 15 ms
                        // pause; 20 ms gives 3, raised to 5; 1000 ms gives 150, capped at 50.
                        if (bytesSinceFlush >= 1024 * 1024 && flushMs > 5) {
                            val pauseMs = (flushMs * 0.15).toLong().coerceIn(5L, 50L)
                            try {
                                Thread.sleep(pauseMs)
                            } catch (e: InterruptedException) {
                                // An interrupt during the pause ends the writer, and its finally
                                // block closes the node.
                                break
                            }
                        }
                        lastFlushNs = System.nanoTime()
                        bytesSinceFlush = 0L
                    }
                } catch (t: Throwable) {
                    if (!t.isNormalSocketClose(socket)) {
                        log("TCPNode writeThread: $t for $this")
                    }
                } finally {
                    close()
                }
            }
        }
    }


    /**
     * Sends a header-only message as one block with last set. Masking with Long.MAX_VALUE clears
     * the sign bit, so ids start at 0 and never collide with the -1 stop marker or bridge ids of
     * -2 and below.
     */
    fun send(header: ByteArray) {
        if (closeRequested) return
        val id = srnd.nextLong() and Long.MAX_VALUE
        send(TCPBlock(id, header, true))
    }

    /**
     * Same as send(header), but the block goes to the head of the queue unless a handshake is
     * pending.
     */
    fun sendPriority(header: ByteArray) {
        if (closeRequested) return
        val id = srnd.nextLong() and Long.MAX_VALUE
        sendPriority(TCPBlock(id, header, true))
    }

    fun send(header: ByteArray, file: File) {
        if (closeRequested) return
        // The file stream is closed when sending ends, even on error.
        BufferedInputStream(FileInputStream(file), 512 * 1024).use {
            send(header, it)
        }
    }

    fun send(header: ByteArray, array: ByteArray) {
        if (closeRequested) return
        ByteArrayInputStream(array).use {
            send(header, it)
        }
    }

    fun send(header: ByteArray, writable: Writable) {
        if (closeRequested) return
        // The whole Writable is serialized into memory first, then sent through the byte-array
        // overload.
        send(header, writable.serialize())
    }

    fun send(header: ByteArray, source: Source) {
        if (closeRequested) return
        // Avoids double buffering when the source already returns a BufferedInputStream; the
        // stream is closed after sending.
        source.createInputStream().let { if (it is BufferedInputStream) it else BufferedInputStream(it, 512 * 1024) }.use { istream ->
            send(header, istream)
        }
    }

    /**
     * Sends a header block with last false, then 65536-byte chunks under the same id until a short
     * read sets last; the caller keeps ownership of istream. If reads fill the buffer until the
     * end of the stream, 100000 bytes become chunks of 65536 and 34464 bytes, and exactly 65536
     * bytes ends with an empty last block.
     */
    fun send(header: ByteArray, istream: InputStream) {
        if (closeRequested) return
        activeSendStreams.incrementAndGet()
        notifyTransferState()
        try {
            val id = srnd.nextLong() and Long.MAX_VALUE
            val block0 = TCPBlock(id, header, false)

            var last = false
            send(block0)

            // One buffer is reused, and copyOf gives each block its own array, because queued
            // blocks may still be waiting when the buffer is refilled.
            val data = ByteArray(TCPBlock.MAXBLOCKSIZE)
            while (!last) {
                // Stopping on close means the receiver gets no last block for this id.
                if (isClosed()) break
                val amt = istream.readMaxBytes(data)
                last = amt < data.size
                val block = TCPBlock(id, data.copyOf(amt), last)
                send(block)
            }
        } finally {
            activeSendStreams.decrementAndGet()
            notifyTransferState()
        }
    }

    /**
     * Send a handshake response block without enabling TX encryption yet.
     * Uses the pending-handshake queue so it is not delayed behind already
     * queued outbound data.
     */
    open fun sendPlaintext(header: ByteArray) {
        if (isClosed()) return
        val id = srnd.nextLong() and Long.MAX_VALUE
        val entry = OutboundEntry(TCPBlock(id, header, true), isHandshake = true)
        synchronized(txLock) {
            if (isClosed()) return
            // Counted before the offer so that priority sends stop using the head; the writer
            // decrements it after flushing this entry.
            pendingHandshakeBlocks.incrementAndGet()
            // This offer does not wait; a full queue closes the node.
            if (!outDeque.offer(entry)) {
                pendingHandshakeBlocks.decrementAndGet()
                log("TCPNode: Failed to enqueue handshake block on $this")
                close()
            }
        }
    }

    /**
     * Queue a handshake response block for transmission before enabling TX
     * encryption for all subsequent sends.
     */
    open fun sendHandshakeResponseAndEnableTx(header: ByteArray, sendCipher: TransportCipher) {
        if (isClosed()) return
        val id = srnd.nextLong() and Long.MAX_VALUE
        val entry = OutboundEntry(TCPBlock(id, header, true), isHandshake = true)
        synchronized(txLock) {
            if (isClosed()) return
            pendingHandshakeBlocks.incrementAndGet()
            if (!outDeque.offer(entry)) {
                pendingHandshakeBlocks.decrementAndGet()
                log("TCPNode: Failed to enqueue handshake response on $this")
                close()
                return
            }
            // Set under txLock after the handshake entry is queued, so that entry stays plaintext
            // and every block enqueued afterward is encrypted with sendCipher; it stays unset if
            // queuing failed.
            txCipher = sendCipher
        }
    }

    /**
     * Returns true once the block is queued. The block is encrypted once, and every attempt to
     * queue it, including the bounded waits on a full queue, runs under txLock, so no later block
     * is encrypted or queued before it.
     */
    private fun enqueueBlock(block: TCPBlock, priority: Boolean, timeoutMs: Long? = null): Boolean {
        if (isClosed()) return false
        /**
         * Hacky solution for threading concerns: synchronized ensures encryption
         * order matches queue order (IV counter must increment in queue-write order).
         * The write thread is the sole consumer and writes blocks it takes from the
         * deque, so deque order = socket order = encryption order.
         * txLock is held across bounded waits only, never an unbounded put: a write
         * thread that dies on a broken socket closes the node without txLock, and
         * each wait re-checks isClosed(), so no caller stays blocked.
         */
        val entry: OutboundEntry
        synchronized(txLock) {
            if (isClosed()) return false
            val cipher = txCipher
            val encryptedBlock = if (cipher != null) {
                TCPBlock(
                    id = block.id,
                    data = cipher.encrypt(block.id, block.last, block.data),
                    last = block.last
                )
            } else {
                block
            }
            entry = OutboundEntry(encryptedBlock, isHandshake = false)
            // Priority entries go to the head only when no handshake is pending, so they may
            // overtake queued data but never a handshake entry.
            val offered = if (priority && pendingHandshakeBlocks.get() == 0) {
                outDeque.offerFirst(entry)
            } else {
                outDeque.offer(entry)
            }
            if (offered) return true
            // NOTE:
            // We intentionally avoid a long blocking put() here. Use bounded
            // polling so callers can recover quickly when the write thread is
            // slow but alive.
            val deadline = timeoutMs?.let { System.currentTimeMillis() + it }
            while (!isClosed()) {
                // With a timeout, each wait is the time left, kept within 1 to 200 ms; for example, a
                // 5000 ms timeout allows about 25 full waits.
                val waitMs = when {
                    deadline == null -> 200L
                    else -> (deadline - System.currentTimeMillis()).coerceIn(1L, 200L)
                }
                val offered = if (priority && pendingHandshakeBlocks.get() == 0) {
                    outDeque.offerFirst(entry, waitMs, TimeUnit.MILLISECONDS)
                } else {
                    outDeque.offer(entry, waitMs, TimeUnit.MILLISECONDS)
                }
                if (offered) return true
                // A caller-supplied deadline returns false without closing; only the untimed path
                // closes on a stall.
                if (deadline != null) {
                    if (System.currentTimeMillis() >= deadline) return false
                } else {
                    // If the write thread has made no progress for 30 seconds,
                    // treat the socket as dead, break out of the spin-wait and
                    // tear down the connection.
                    val staleMs = System.currentTimeMillis() - lastWriteMs
                    // Only the writer advances lastWriteMs, so 30 seconds with no socket write while
                    // the queue stays full is treated as a dead connection.
                    if (staleMs > 30_000) {
                        log("TCPNode: ${if (priority) "Priority write" else "Write"} queue stalled for >30s on $this, closing connection")
                        close()
                        break
                    }
                }
            }
        }
        return false
    }

    open fun send(block: TCPBlock) {
        // The Boolean result is dropped, so on a closed node or after a stall the block is
        // silently discarded.
        enqueueBlock(block, priority = false)
    }

    open fun sendPriority(block: TCPBlock) {
        enqueueBlock(block, priority = true)
    }

    /**
     * Best-effort enqueue used by cooperative bridge nodes to relay blocks
     * without risking an indefinite block on a congested write queue.
     *
     * Returns true only when the block was accepted into the write queue.
     */
    fun offerBridgeBlock(block: TCPBlock, priority: Boolean, timeoutMs: Long = 5000L): Boolean {
        // Also returns false at once on a closed node; the default of 5000 ms limits how long a
        // congested queue can hold the caller.
        return enqueueBlock(block, priority = priority, timeoutMs = timeoutMs)
    }

    /**
     * Skips the once-only guard, onClose and the stop marker; close() calls it as its last step.
     */
    open fun forceClose() {
        // Close Callback.
        blockHandler.onNodeClosed(this);
        // Close resources. The socket goes first: closing dos flushes, which would wait forever
        // behind a writer blocked on a peer that stopped reading, and closing the socket frees it.
        if (socket != null && dos != null && dis != null) {
            closeAll(socket, dos, dis)
        }
    }

    override fun close() {
        // Repeat calls, such as the reader and the writer each closing on exit, return here.
        if (closeRequested) return
        closeRequested = true

        // Run once-only close hook before closing socket resources.
        val closeCallback = onClose
        onClose = null
        if (closeCallback != null) {
            try {
                closeCallback.invoke()
            } catch (_: Exception) {
            }
        }
        // Drop pending blocks and enqueue the stop marker so the write thread
        // flushes and exits.
        outDeque.clear()
        // Clearing first frees room for the marker; the writer flushes what it has already written
        // and exits when it sees id -1.
        outDeque.offer(OutboundEntry(TCPBlock(TCPBlock.CLOSE_SENTINEL_ID, ByteArray(0), true), isHandshake = false))
        forceClose()
    }

    open fun isClosed(): Boolean {
        if (socket != null) {
            // Also reports closed when the socket is closed or half shut elsewhere, so sends stop
            // even before close() runs.
            return closeRequested ||
                    socket.isClosed ||
                    !socket.isConnected ||
                    socket.isInputShutdown ||
                    socket.isOutputShutdown
        } else {
            return closeRequested
        }
    }

    override fun toString(): String {
        return "Node ${remoteAddress.address.hostAddress}:$remotePort"
    }
}
