/*
 * Runs TCPNode pairs over loopback sockets and checks delivery in both directions, with and
 * without TransportCipher. It also checks that replayed or tampered blocks are refused, the stream
 * limit, kept stream files, the send order under a full queue, and that close returns while the
 * writer is blocked. Each test adds its sockets and nodes to closing. The @After method closes
 * them in reverse, so a node is closed before its sockets. Delivered messages land on a
 * LinkedBlockingQueue of Got and are polled with timeouts, so a lost message fails as null instead
 * of hanging.
 */
package r3.net.tcp

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.concurrent.thread
import r3.util.srnd

class TCPNodeTest {
    /**
     * One delivered message: the header as text, and the body, which is null when the message had
     * none.
     */
    private class Got(val header: String, val body: ByteArray?)

    private val closing = ArrayList<AutoCloseable>()

    /** A connected loopback pair: the client socket and the server side's accepted socket. */
    private fun pair(): Pair<Socket, Socket> = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { ss ->
        val client = Socket(ss.inetAddress, ss.localPort)
        (client to ss.accept()).also { closing += it.first; closing += it.second }
    }

    /** With [tmp] the node takes bodies through TCPBlockHandler's temp files, else in memory. */
    private fun node(socket: Socket, q: LinkedBlockingQueue<Got>, tmp: File? = null) = (if (tmp == null) {
        TCPNode(socket) { _, header, body -> q.add(Got(String(header), body)) }
    } else {
        // The file handler gets a nullable header and a File; reading the file's bytes here lets
        // both variants compare as ByteArray.
        TCPNode(socket, tmp) { _, header, file -> q.add(Got(String(header!!), file?.readBytes())) }
    }).also { closing += it }

    @After
    fun close() = closing.reversed().forEach { it.close() }

    /**
     * Sends a header-only message and then one with a 150,000-byte random body, and expects both
     * on the receiving queue in that order.
     */
    private fun exchange(from: TCPNode, to: LinkedBlockingQueue<Got>) {
        val body = srnd.getByteArray(150_000)
        from.send("ping".toByteArray())
        from.send("file".toByteArray(), body)
        val a = to.poll(10, TimeUnit.SECONDS)!!
        assertEquals("ping", a.header)
        // A header-only send arrives with a null body, not an empty array.
        assertNull(a.body)
        val b = to.poll(10, TimeUnit.SECONDS)!!
        assertEquals("file", b.header)
        assertArrayEquals(body, b.body)
    }

    @Test
    fun nodesExchangeMessagesBothWaysInPlaintextAndEncrypted() {
        val (s1, s2) = pair()
        val q1 = LinkedBlockingQueue<Got>()
        val q2 = LinkedBlockingQueue<Got>()
        // Only n1 gets a temp directory, so each direction pairs one in-memory receiver with one
        // file-backed receiver.
        val n1 = node(s1, q1, Files.createTempDirectory("tcp").toFile().also { it.deleteOnExit() })
        val n2 = node(s2, q2)
        exchange(n1, q2)
        exchange(n2, q1)

        val k1 = srnd.getByteArray(32)
        val k2 = srnd.getByteArray(32)
        // Each direction has its own key: n1 sends and n2 receives with k1, and the reverse uses
        // k2.
        n1.txCipher = TransportCipher(k1); n2.rxCipher = TransportCipher(k1)
        n2.txCipher = TransportCipher(k2); n1.rxCipher = TransportCipher(k2)
        exchange(n1, q2)
        exchange(n2, q1)
        // No extra messages arrived and neither node closed after ciphers were set on the open
        // connection.
        assertTrue(q1.isEmpty() && q2.isEmpty() && !n1.isClosed() && !n2.isClosed())
    }

    /** Writes raw blocks into an encrypted node: it takes the first and closes on the second. */
    private fun refusesSecond(second: (TransportCipher, TCPBlock) -> TCPBlock) {
        val (raw, s) = pair()
        val q = LinkedBlockingQueue<Got>()
        val key = srnd.getByteArray(32)
        val n = node(s, q)
        n.rxCipher = TransportCipher(key)
        val tx = TransportCipher(key)
        val ok = TCPBlock(7, tx.encrypt(7, true, "ok".toByteArray()), true)
        // One buffered write: the node may close before a later write would reach it
        DataOutputStream(BufferedOutputStream(raw.getOutputStream())).run {
            ok.write(this)
            second(tx, ok).write(this)
            // A valid block after the refused one must never be delivered, so the node stops at
            // the refusal instead of skipping past it.
            TCPBlock(9, tx.encrypt(9, true, "after".toByteArray()), true).write(this)
            flush()
        }
        assertEquals("ok", q.poll(10, TimeUnit.SECONDS)!!.header)
        val deadline = System.currentTimeMillis() + 10_000
        while (!n.isClosed() && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(n.isClosed())
        // The 200 ms poll shows that neither the refused block nor the later valid one reached the
        // handler.
        assertNull(q.poll(200, TimeUnit.MILLISECONDS))
    }

    @Test
    fun replayedBlockIsRefused() = refusesSecond { _, ok -> ok }

    /**
     * Changes one byte of a freshly encrypted block with a new id, so the block fails only because
     * of its altered content.
     */
    @Test
    fun tamperedBlockIsRefused() = refusesSecond { tx, _ ->
        TCPBlock(8, tx.encrypt(8, true, "bad".toByteArray()).also { it[9] = (it[9] + 1).toByte() }, true)
    }

    /** Writes raw plaintext blocks into a node over [handler] in one buffered write. */
    private fun rawInto(handler: BlockHandler, vararg blocks: TCPBlock) {
        val (raw, s) = pair()
        closing += TCPNode(s, handler)
        DataOutputStream(BufferedOutputStream(raw.getOutputStream())).run {
            blocks.forEach { it.write(this) }
            flush()
        }
    }

    private fun block(id: Long, data: String, last: Boolean) = TCPBlock(id, data.toByteArray(), last)

    @Test
    fun aStreamRefusedByTheStreamLimitIsDroppedWhole() {
        val tmp = Files.createTempDirectory("tcp").toFile().also { it.deleteOnExit() }
        val q = LinkedBlockingQueue<Got>()
        // Both handler kinds must apply the limit the same way.
        for (handler in listOf(
            SimpleBlockHandler(maxConcurrentStreams = 1) { _, header, body -> q.add(Got(String(header), body)) },
            TCPBlockHandler(tmp, maxConcurrentStreams = 1) { _, header, file -> q.add(Got(String(header!!), file?.readBytes())) }
        )) {
            // Stream 1 opens first and holds the only slot. Stream 2's header and all its later
            // chunks, including its last, must be dropped, while stream 1 still completes with
            // body.
            rawInto(handler, block(1, "one", false), block(2, "two", false), block(2, "x", false),
                block(2, "y", true), block(1, "body", true))
            val got = q.poll(10, TimeUnit.SECONDS)!!
            assertEquals("one", got.header)
            assertEquals("body", String(got.body!!))
            // Nothing from stream 2 may surface as a message, even in part.
            assertNull(q.poll(300, TimeUnit.MILLISECONDS))
        }
    }

    @Test
    fun aKeptStreamFileGetsEveryChunkAndIsNotDeletedAtExit() {
        val kept = File.createTempFile("kept", null).also { closing += AutoCloseable { it.delete() } }
        val q = LinkedBlockingQueue<Got>()
        // The factory returns one fixed file with deleteOnClose false, so the body lands in kept
        // and outlives the stream.
        val handler = TCPBlockHandler(kept.parentFile, fileStreamFactory = { _, _ -> TCPFileStream(kept, deleteOnClose = false) }) { _, header, file ->
            q.add(Got(String(header!!), file?.readBytes()))
        }
        // The first block carries the header. The empty chunks and the empty last block must
        // neither drop nor cut data, so the body is ab + cd = abcd.
        rawInto(handler, block(3, "h", false), block(3, "ab", false), block(3, "", false), block(3, "cd", false), block(3, "", true))
        assertEquals("abcd", String(q.poll(10, TimeUnit.SECONDS)!!.body!!))
        assertEquals("abcd", kept.readText())
        // java.io is opened to the tests (pom.xml): the set of paths that the JVM deletes when it exits
        val atExit = Class.forName("java.io.DeleteOnExitHook").getDeclaredField("files").apply { isAccessible = true }.get(null) as Collection<*>
        // Neither writing nor closing the stream may have registered kept for deletion when the
        // JVM exits.
        synchronized(atExit) { assertFalse(kept.path in atExit) }
    }

    /** A node sending 64 KiB blocks from [senders] threads to a peer that does not read yet. */
    private fun stalledSender(senders: Int, encrypted: Boolean): Pair<Socket, TCPNode> {
        val (raw, s) = pair()
        val n = node(s, LinkedBlockingQueue())
        if (encrypted) n.txCipher = TransportCipher(srnd.getByteArray(32))
        // Each of the senders threads sends 100 blocks, using its index as the block id. The
        // threads are daemons, so senders left blocked do not keep the JVM running.
        repeat(senders) { t -> thread(isDaemon = true) { repeat(100) { n.send(TCPBlock(t.toLong(), ByteArray(65536), true)) } } }
        // Long enough for the socket buffers and the 100-entry queue to fill
        Thread.sleep(1500)
        return raw to n
    }

    @Test
    fun blocksReachTheWireInEncryptionOrderWhenTheQueueIsFull() {
        val (raw, _) = stalledSender(4, encrypted = true)
        val dis = DataInputStream(BufferedInputStream(raw.getInputStream()))
        var last = -1L
        repeat(400) {
            // The first eight bytes of each block's data are read as a big-endian long. The test
            // takes them as the encryption sequence, which must rise strictly across all 400
            // blocks from four threads.
            val seq = ByteBuffer.wrap(TCPBlock.read(dis).data).long
            assertTrue("sequence $seq after $last", seq > last)
            last = seq
        }
    }

    @Test
    fun closeReturnsWhileTheWriterIsBlockedOnAPeerThatStoppedReading() {
        val (_, n) = stalledSender(1, encrypted = false)
        val closer = thread { n.close() }
        // join waits at most 5 s; a closer still alive after that means close hung behind the
        // blocked writer.
        closer.join(5000)
        assertFalse(closer.isAlive)
        assertTrue(n.isClosed())
    }
}
