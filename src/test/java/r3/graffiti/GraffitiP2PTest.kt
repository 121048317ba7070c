/*
 * Integration tests of GraffitiP2P nodes that run together in one JVM on loopback. Each node has
 * its own folder under a temporary root, takes a free port, does no discovery and is closed by
 * tearDown. link connects two nodes and waits until each side has authenticated the other. Tests
 * then send messages, poll until they arrive, and check what each node stored. Other tests drive
 * the handshake through a raw TCPNode, record wire bytes through a relay, restart nodes on the
 * same folder to test what persists, and exercise pack import, the bridge and the portal.
 */
package r3.graffiti

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import r3.content.BinaryContent
import r3.io.serialize
import r3.io.toDataInputStream
import r3.net.tcp.BridgeTCPNode
import r3.net.tcp.TCPBlockHandler
import r3.net.tcp.TCPNode
import r3.net.tcp.TransportCipher
import r3.pack.BinaryPack
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.PeerKey
import r3.pke.randomCurveScalar
import r3.pke.scalarMultiplyG
import r3.source.FileSink
import r3.source.FileSource
import r3.source.StringWritable
import r3.thread.pthread

class GraffitiP2PTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Every started node, so tearDown closes them even when a test fails midway; restart keeps the
     * list current.
     */
    private val nodes = ArrayList<GraffitiP2P>()
    private val loopback = InetAddress.getByName("127.0.0.1")

    @After
    fun tearDown() = nodes.forEach { it.close() }

    /**
     * Port 0 lets the system pick a free port, read back as localPort. With no probe target and
     * discoverable false, nodes meet only through an explicit connect.
     */
    private fun node(name: String, bridge: Boolean = false) =
        GraffitiP2P(File(tmp.root, name), 0, loopback, probeTarget = null, discoverable = false, bridgeEnabled = bridge)
            .start().also { nodes.add(it) }

    /**
     * The new node opens the same folder, because node builds it from the name under tmp.root, so
     * anything it knows must come from disk. The bridge flag is not carried over.
     */
    private fun restart(old: GraffitiP2P): GraffitiP2P {
        old.close(); nodes.remove(old)
        return node(old.baseDir.name)
    }

    /**
     * Polls every 20 ms and fails with the given description after 15 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * A passes a relay port so the test can sit between the nodes. B has no handle for the inbound
     * connection, so its side is found as a node whose peer key equals A's server key.
     */
    private fun link(a: GraffitiP2P, b: GraffitiP2P, port: Int = b.localPort): TCPNode {
        val n = a.connect("127.0.0.1", port)
        assertTrue(a.waitUntilNodeAuthenticated(n))
        waitFor("both sides authenticated") { b.authenticatedNodes().any { b.getNodePeer(it)!!.key.arr.contentEquals(a.serverIdentity.key.arr) } }
        return n
    }

    private fun GraffitiP2P.keys() = listMessages().map { it.key }.toSet()

    /** A TCP relay that records what A sends to B. */
    private fun recordingProxy(target: Int, record: ByteArrayOutputStream): Int {
        // Serves a single accepted connection.
        val server = ServerSocket(0, 5, loopback)
        pthread {
            val inbound = server.accept()
            val outbound = Socket(loopback, target)
            // B's replies go back to A unrecorded on their own thread; only the A to B direction
            // lands in record.
            pthread { outbound.getInputStream().copyTo(inbound.getOutputStream()) }
            val buf = ByteArray(8192)
            val input = inbound.getInputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // The test thread reads record while this thread writes it, so both sides lock it.
                synchronized(record) { record.write(buf, 0, n) }
                outbound.getOutputStream().write(buf, 0, n)
            }
        }
        return server.localPort
    }

    /**
     * A queues its message before the link, so it travels in the first sync. The relay sees every
     * byte A sends.
     */
    @Test
    fun nodesAuthenticateEachOtherAndEncryptEveryLaterBlock() {
        val a = node("a")
        val b = node("b")
        val ib = b.addIdentity()
        a.sendText(a.addIdentity(), ib.asPeer(), "secret words")
        val wire = ByteArrayOutputStream()
        val n = link(a, b, recordingProxy(b.localPort, wire))
        assertArrayEquals(b.serverIdentity.key.arr, a.getNodePeer(n)!!.key.arr)
        waitFor("message on B") { b.listMessages().any { it.json.getBoolean("hasContent") } }
        // ISO-8859-1 maps each byte to one char, so a search for an ASCII string finds it wherever
        // its bytes sit in the stream.
        val sent = synchronized(wire) { String(wire.toByteArray(), Charsets.ISO_8859_1) }
        // The two handshake blocks go out plain; the meta, the content reply and the text do not.
        assertTrue(sent.contains(ChallengeMessage.type) && sent.contains(ChallengeResponseMessage.type))
        assertFalse(sent.contains(EncryptedMetaMessage.type) || sent.contains(PeerResponseMessage.type) || sent.contains("secret words"))
    }

    @Test
    fun handshakeRefusesBadSignatureAndEarlyMessages() {
        val a = node("a")
        // For each bad opening A must close the raw connection and keep no authenticated node; all
        // three run against the same node.
        for (case in listOf("bad signature", "early message", "response first")) {
            val received = LinkedBlockingQueue<ByteArray>()
            // The handler keeps only block headers, and the first one it gets is A's
            // ChallengeMessage.
            val raw = TCPNode(Socket(loopback, a.localPort), TCPBlockHandler(tmp.newFolder()) { _, h, _ -> if (h != null) received.add(h) })
            val secret = randomCurveScalar()
            val eph = scalarMultiplyG(secret)
            val liar = Identity()
            val theirs = ChallengeMessage.read(received.poll(10, TimeUnit.SECONDS)!!.toDataInputStream())
            // The transcript is built from A's nonce and ephemeral key and a fresh ephemeral key
            // of ours, so the mismatched signer is the only fault in the response.
            val transcript = ChallengeResponseMessage.buildHandshakeTranscript(theirs.nonce, theirs.ephemeralDhPublic, eph, false, false)
            // The signature is made by another identity than the Peer the response presents.
            val forged = ChallengeResponseMessage(Identity().asPeer(), liar.sign(transcript)).serialize()
            // bad signature sends its own challenge and then the forged response; early message
            // sends a ping before any handshake; response first skips the challenge.
            when (case) {
                "bad signature" -> { raw.sendPlaintext(ChallengeMessage(ByteArray(32), eph).serialize()); raw.sendPlaintext(forged) }
                "early message" -> raw.sendPlaintext(StringWritable(PingMessage.type).serialize())
                "response first" -> raw.sendPlaintext(forged)
            }
            waitFor("A to drop the peer ($case)") { raw.isClosed() }
            assertTrue(a.authenticatedNodes().isEmpty())
        }
    }

    @Test
    fun replayedTransportBlockIsRefused() {
        // The two ciphers share one key and stand for the two ends of a link.
        val key = ByteArray(32) { it.toByte() }
        val block = TransportCipher(key).encrypt(7L, true, "data".toByteArray())
        val rx = TransportCipher(key)
        assertArrayEquals("data".toByteArray(), rx.decrypt(7L, true, block))
        // The same bytes under the same block id 7 are refused the second time.
        assertTrue(runCatching { rx.decrypt(7L, true, block) }.exceptionOrNull() is SecurityException)
        // The block id and last flag are authenticated too.
        assertTrue(runCatching { TransportCipher(key).decrypt(8L, true, block) }.isFailure)
    }

    @Test
    fun textAndFileReachTheRecipientThroughANodeBetween() {
        val a = node("a")
        val c = node("c")
        val b = node("b")
        val ia = a.addIdentity()
        val ib = b.addIdentity()
        // Multiplying by 31 gives bytes that vary, so a misplaced chunk would fail the comparison.
        val fileBytes = ByteArray(150_000) { (it * 31).toByte() }
        val file = tmp.newFile("photo.jpg").apply { writeBytes(fileBytes) }
        // A and B never link to each other, so both messages must pass through C.
        link(a, c)
        link(b, c)
        val text = a.sendText(ia, ib.asPeer(), "hello B")
        val photo = a.sendMessage(ia, ib.asPeer(), FileSource(file), "photo.jpg", "jpg")
        // Counts only metas whose hasContent flag is set, so both bodies must have arrived, not
        // only their metas.
        waitFor("both messages on B") { b.listMessages().count { it.json.getBoolean("hasContent") } == 2 }
        assertEquals("hello B", String(b.readMessage(text).createInputStream().readBytes()))
        val content = b.readMessage(photo)
        assertEquals("photo.jpg", content.path)
        assertArrayEquals(fileBytes, content.createInputStream().readBytes())
        // C, not the recipient, keeps the ciphertext it passed on and cannot read it.
        assertTrue(c.hasContent(photo) && c.keys() == setOf(text, photo))
        assertFalse(File(c.contentDir, photo.toString()).readBytes().contentEquals(fileBytes))
        assertTrue(runCatching { c.readMessage(photo) }.isFailure)
        // The author's Peer came with the message.
        assertNotNull(b.getPeerByKey(PeerKey(ia.key.arr)))
    }

    /**
     * m3 comes from ic, which B ignores before it first links, so only m1 and m2 arrive.
     */
    @Test
    fun storeKeepsDeletionsIgnoresAndQuotaOverRestartsAndADamagedIndex() {
        val a = node("a")
        var b = node("b")
        val ia = a.addIdentity()
        val ic = a.addIdentity()
        val ib = b.addIdentity()
        val m1 = a.sendText(ia, ib.asPeer(), "one")
        val m2 = a.sendText(ia, ib.asPeer(), "two")
        val m3 = a.sendText(ic, ib.asPeer(), "ignored")
        b.ignoreIdentity(IdentityKey(ic.key.arr))
        link(b, a)
        waitFor("two messages on B") { b.keys() == setOf(m1, m2) && b.hasContent(m2) }
        // The deletion and the quota are set before restart so the assertions after it show both
        // were persisted.
        b.deleteMessage(m1)
        b.setQuota(1_000_000)
        b = restart(b)
        assertEquals(setOf(m2), b.keys())
        assertEquals(1_000_000L, b.quota)
        // Overwrites the meta index with 40 bytes of garbage; after a restart the node must still
        // list exactly m2.
        File(b.baseDir, "graffiti/meta.idx").writeBytes(ByteArray(40) { 7 })
        b = restart(b)
        assertEquals(setOf(m2), b.keys())
        // After the sync of a reconnect the deleted and ignored messages still stay away.
        link(b, a)
        // Gives the reconnect sync time to finish, so if it brought back m1 or m3 they would be
        // present by the time m4 is checked.
        Thread.sleep(500)
        val m4 = a.sendText(ia, ib.asPeer(), "four")
        waitFor("m4 on B") { b.hasContent(m4) }
        assertEquals(setOf(m2, m4), b.keys())
        assertFalse(b.isMessageDeleted(m3) || b.hasContent(m1))
        // A quota below the stored content purges the oldest message.
        b.setQuota(File(b.contentDir, m4.toString()).length())
        assertEquals(setOf(m4), b.keys())
        assertTrue(b.isMessageDeleted(m2))
        assertEquals(setOf(m4), restart(b).keys())
        // nodes.last() is the node that restart just added.
        assertEquals("four", String(nodes.last().readMessage(m4).createInputStream().readBytes()))
    }

    @Test
    fun legacyIgnoredKeysStayInTheirFolderUntilTheIndexIsSaved() {
        // The key exists only as the name of an empty file in the ignored_identities folder.
        val key = IdentityKey(r3.util.srnd.getByteArray(32))
        val graffiti = File(tmp.root, "c/graffiti")
        val legacy = File(graffiti, "ignored_identities").apply { mkdirs() }
        File(legacy, key.toString()).createNewFile()
        // A folder where the index's temporary file goes makes the save fail
        val blocker = File(graffiti, "ignored.idx.tmp").apply { mkdirs() }
        val c = node("c")
        // The index save failed, so the folder must still be there and the key is not lost.
        assertTrue(legacy.isDirectory)
        blocker.delete()
        // With the blocker gone, the restart can save the index and removes the folder. Loading
        // the index directly shows the key was carried over.
        restart(c)
        assertFalse(legacy.exists())
        val ignored = HashSet<IdentityKey>()
        GraffitiIndexStore(graffiti).loadOrMigrateIgnored(ignored, HashSet())
        assertEquals(setOf(key), ignored)
    }

    @Test
    fun exportedPackImportsOnceAndATamperedContentIsRefused() {
        val a = node("a")
        val ia = a.addIdentity()
        val to = Identity().asPeer()
        val keys = listOf(a.sendText(ia, to, "first"), a.sendText(ia, to, "second"))
        a.sendText(ia, to, "not exported")
        val pack = File(tmp.root, "out.pmsg")
        // Exports two of the three messages.
        assertEquals(2, a.exportMessages(keys, pack))
        val d = node("d")
        // A second import of the same pack moves both messages from the first count to the second.
        assertEquals(GraffitiP2P.ImportResult(2, 0, 1), d.importPack(pack))
        assertEquals(keys.toSet(), d.keys())
        assertTrue(keys.all { d.hasContent(it) })
        assertEquals(GraffitiP2P.ImportResult(0, 2, 0), d.importPack(pack))

        val bytes = pack.readBytes()
        val cipher = File(a.contentDir, keys[1].toString()).readBytes()
        // Finds the second message's stored ciphertext verbatim inside the pack by a byte search
        // and changes one byte of it; first throws if the ciphertext is absent.
        val at = (0..bytes.size - cipher.size).first { i -> cipher.indices.all { bytes[i + it] == cipher[it] } }
        bytes[at] = (bytes[at] + 1).toByte()
        val tampered = File(tmp.root, "tampered.pmsg").apply { writeBytes(bytes) }
        val e = node("e")
        // The first message still imports and the tampered one is refused, so e keeps only
        // keys[0].
        assertEquals(GraffitiP2P.ImportResult(1, 1, 1), e.importPack(tampered))
        assertEquals(setOf(keys[0]), e.keys())
    }

    @Test
    fun bridgeCarriesASessionAndClosesItFromEitherEnd() {
        val a = node("a")
        val b = node("b", bridge = true)
        val c = node("c")
        val toB = link(a, b)
        link(c, b)
        // B has bridging on, so A can ask over its link for B's bridged peers and gets C, reached
        // through a virtual port.
        val entry = a.listBridgedPeers(toB).single()
        assertArrayEquals(c.serverIdentity.key.arr, entry.peerKey.arr)
        var vA = a.connect("127.0.0.1", entry.virtualPort)
        assertTrue(vA is BridgeTCPNode && a.waitUntilNodeAuthenticated(vA))
        assertArrayEquals(c.serverIdentity.key.arr, a.getNodePeer(vA)!!.key.arr)
        // C's end of a bridged session shows up among its authenticated nodes as a BridgeTCPNode.
        fun vC() = c.authenticatedNodes().filterIsInstance<BridgeTCPNode>()
        waitFor("C's side of the bridged session") { vC().size == 1 }
        val ic = c.addIdentity()
        val m = a.sendText(a.addIdentity(), ic.asPeer(), "via bridge")
        waitFor("message on C") { c.hasContent(m) }
        assertEquals("via bridge", String(c.readMessage(m).createInputStream().readBytes()))

        // Closing from A must end C's side. A new session is then opened, and switching the bridge
        // off on B must end both of its ends.
        vA.close()
        waitFor("C's session to close") { vC().isEmpty() }
        vA = a.connect("127.0.0.1", entry.virtualPort)
        assertTrue(a.waitUntilNodeAuthenticated(vA))
        waitFor("C's side again") { vC().size == 1 }
        b.isBridgeEnabled = false
        waitFor("both sessions to end") { vA.isClosed() && vC().isEmpty() }
    }

    @Test
    fun portalIsListedAndReadAsATCPPack() {
        val a = node("a")
        val b = node("b")
        val big = ByteArray(100_000) { (it % 251).toByte() }
        // The portal holds visible files in a subfolder and at the top, plus a dotfile and a dot
        // folder; only the visible files are listed, by path relative to the portal.
        File(b.portalDir, "sub").mkdirs()
        File(b.portalDir, "sub/big.bin").writeBytes(big)
        File(b.portalDir, "a.txt").writeText("hi")
        File(b.portalDir, ".hidden").writeText("x")
        File(b.portalDir, ".secret").mkdirs()
        File(b.portalDir, ".secret/x.txt").writeText("x")
        val portal = a.createPortalPack(link(a, b))
        // Lists the pack again on each call, so later changes to B's portal show up.
        fun listing() = portal.toList().associate { it.path to it }
        val files = listing()
        assertEquals(setOf("a.txt", "sub/big.bin"), files.keys)
        assertArrayEquals(big, files["sub/big.bin"]!!.createInputStream().readBytes())

        // When the portal holds only a pack file, the listing shows the pack's entries rather than
        // the file.
        b.portalDir.deleteRecursively()
        b.portalDir.mkdirs()
        BinaryPack.create(listOf(BinaryContent("inside".toByteArray(), "p/one.txt", "txt")), FileSink(File(b.portalDir, "site.pack"), false))
        val packed = listing()
        assertEquals(setOf("p/one.txt"), packed.keys)
        assertEquals("inside", String(packed["p/one.txt"]!!.createInputStream().readBytes()))

        // An empty portal gives a generated index.html page.
        File(b.portalDir, "site.pack").delete()
        val page = listing()["index.html"]!!
        assertTrue(String(page.createInputStream().readBytes()).contains("<html"))
    }
}
