/*
 * The peer-to-peer node. It listens for TCP connections, runs the P-521 handshake on every direct
 * or bridged connection and then switches it to TransportCipher in both directions. One
 * TCPBlockHandler reassembles the blocks of all connections and hands each message to onMessage,
 * which routes it by its type tag. Messages are encrypted metadata (metaonly) plus encrypted
 * content, stored under baseDir through GraffitiIndexStore and passed on to every authenticated
 * peer. BridgeManager relays and hosts bridged sessions, PortalManager serves the portal folder,
 * ScanDiscoverServer answers discovery probes and discover() sends them to probeTarget.
 */
package r3.graffiti

import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.spec.ECPoint
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import r3.content.Content
import r3.content.ContentMeta
import r3.encryption.deriveSubPassword
import r3.encryption.hkdfSha256
import r3.io.debug
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.net.discover.PeerAddressInfo
import r3.net.discover.ScanDiscoverServer
import r3.net.tcp.BridgeTCPNode
import r3.net.tcp.TCPBlockHandler
import r3.net.tcp.TCPNode
import r3.net.tcp.TCPPack
import r3.net.tcp.TransportCipher
import r3.org.json.JSONObject
import r3.pke.ContentKey
import r3.pke.Encrypt
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.pke.IdentityKey
import r3.pke.Password256
import r3.pke.Peer
import r3.pke.PeerKey
import r3.pke.ServerKey
import r3.pke.decrypt
import r3.pke.ecdhSharedSecret
import r3.pke.encodeCompressedPoint
import r3.pke.getName
import r3.pke.randomCurveScalar
import r3.pke.scalarMultiplyG
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
import r3.source.Source
import r3.source.StringWritable
import r3.thread.pthread
import r3.util.srnd

/**
 * Every direct or bridged connection moves through the same steps: a plaintext challenge from each
 * side, then one signed response from each side, then the TransportCipher. After that, onMessage
 * accepts the full message set. Call start() before anything else, because it loads the stored
 * state, sets serverIdentity and opens the listener; close() reverses it.
 */
class GraffitiP2P(
    val baseDir: File,
    /** TCP port to listen on; 0 picks a free one (see [localPort]). */
    val port: Int = DEFAULT_PORT,
    /** Address the listener binds; null binds all interfaces. */
    val listenAddress: InetAddress? = null,
    /** Where discover() sends its probe; null sends none. Runs here point it at this machine. */
    val probeTarget: InetAddress? = InetAddress.getByName("255.255.255.255"),
    /** Whether ScanDiscoverServer answers probes on this host's interfaces. */
    val discoverable: Boolean = true,
    val discoveryIntervalMs: Long = 30_000L,
    val identityCrypto: IdentityStorageCrypto = PlaintextIdentityStorageCrypto,
    bridgeEnabled: Boolean = false,
) : Closeable {
    /**
     * Counts reported by the store's importPack for one imported pack file.
     */
    data class ImportResult(val imported: Int, val skipped: Int, val peers: Int)

    companion object {
        /**
         * Used when no port is given; passing 0 instead lets the system choose, readable
         * afterwards through localPort.
         */
        const val DEFAULT_PORT = 52853
        /**
         * 1 shl 30 is 1,073,741,824 bytes, the quota used until store.loadQuota finds a saved one.
         */
        const val DEFAULT_QUOTA = 1L shl 30
        /**
         * discover() sends its probes to this UDP port on probeTarget.
         */
        const val DISCOVERY_PORT = 52852
    }

    /**
     * Each message's encrypted content lives here as one file named by the meta key's toString();
     * hasContent only checks whether that file exists.
     */
    val contentDir = File(baseDir, "content")
    val portalDir = File(baseDir, "portal")
    val tmpDir = File(baseDir, "tmp")
    private val peersDir = File(baseDir, "peers")
    private val identitiesDir = File(baseDir, "identities")

    /**
     * Persists the meta, deleted, ignored and quota indexes; every change to the caches below is
     * appended or saved through it.
     */
    private val store = GraffitiIndexStore(File(baseDir, "graffiti"))
    /**
     * Holds every known meta that has not been deleted. It is filled from the store in start() and
     * by storeMeta, and emptied of a key only by deleteMessage.
     */
    private val metaCache = ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>()
    /**
     * The stored time of each meta; the quota purges the smallest times first and listMessages
     * sorts by it newest first.
     */
    private val metaTimeCache = ConcurrentHashMap<EncryptedMetaKey, Long>()
    /**
     * Deleted keys stay here for good, so a meta or content offered again by a peer is dropped in
     * onMeta and onContent.
     */
    private val deletedCache: MutableSet<EncryptedMetaKey> = ConcurrentHashMap.newKeySet()
    private val ignoredIdentitiesCache: MutableSet<IdentityKey> = ConcurrentHashMap.newKeySet()
    private val ignoredContentCache: MutableSet<EncryptedMetaKey> = ConcurrentHashMap.newKeySet()
    /**
     * The number of deletes appended since the meta index was last saved whole; deleteMessage
     * saves it once this reaches the store's compaction threshold.
     */
    private val uncompactedDeletes = AtomicInteger(0)
    /**
     * Decrypted metas of messages addressed to a local identity, filled lazily by decryptedMeta; a
     * failed decryption is not cached, so it is tried again on the next call.
     */
    private val decryptedMetaCache = ConcurrentHashMap<EncryptedMetaKey, ContentMeta>()
    /**
     * Known remote peers by key, loaded from peersDir and added to by savePeer.
     */
    private val peers = ConcurrentHashMap<PeerKey, Peer>()
    private val identities = ConcurrentHashMap<IdentityKey, Identity>()
    /** Metas whose author is not known yet, waiting for a peerresponse. */
    private val metasAwaitingAuthor = ConcurrentHashMap<PeerKey, MutableList<EncryptedContentMetaData>>()

    /**
     * Volatile because setQuota may change it while the receive and sender threads read it in
     * checkAndEnforceQuota.
     */
    @Volatile
    var quota: Long = DEFAULT_QUOTA
        private set

    /**
     * Set by start() from server.id; reading it before start() throws
     * UninitializedPropertyAccessException.
     */
    lateinit var serverIdentity: Identity
        private set

    /**
     * Shared by the bridge and portal managers; a node's pending requests are cancelled through it
     * when that node closes.
     */
    private val requestTracker = NodeRequestTracker()
    private val bridgeManager = BridgeManager(this, requestTracker)
    private val portalManager = PortalManager(this, requestTracker)
    /**
     * One handler serves all connections, and it calls onMessage with each reassembled header and,
     * for content blocks, the spooled temp file.
     */
    val blockHandler = TCPBlockHandler(tmpDir, contentHandler = ::onMessage)
    /**
     * A single daemon thread, so bulk sends run one at a time in submission order and never block
     * a connection's reader.
     */
    private val contentSender: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "GraffitiContentSender").also { it.isDaemon = true } }

    /**
     * Copy-on-write so that authenticatedNodes and close() can iterate it while accept and onClose
     * threads add and remove nodes.
     */
    val directNodes: MutableList<TCPNode> = CopyOnWriteArrayList()
    /**
     * Keyed by connection and created on demand by stateFor; it is removed when a direct or
     * virtual node closes.
     */
    private val states = ConcurrentHashMap<TCPNode, NodeState>()

    @Volatile
    var isBridgeEnabled: Boolean = bridgeEnabled
        set(value) {
            // onBridgeDisabled runs only on a true-to-false change; setting false twice or turning
            // bridging on calls nothing.
            val wasEnabled = field
            field = value
            if (wasEnabled && !value) bridgeManager.onBridgeDisabled()
        }

    /** Told true when any connection starts transferring and false when all have finished. */
    @Volatile
    var onTransferStateChanged: ((Boolean) -> Unit)? = null
    /**
     * The last value passed to onTransferStateChanged, so the listener hears only changes, not
     * repeats.
     */
    @Volatile
    private var lastTransferState = false

    /**
     * Null until start() binds; close() closes it, which makes the blocking accept in the listener
     * thread throw and end its loop.
     */
    private var serverSocket: ServerSocket? = null
    private var discoveryServer: ScanDiscoverServer? = null
    @Volatile
    private var closed = false

    /**
     * Returns -1 before start(), or the bound port, which is the system-chosen one when port was
     * 0.
     */
    val localPort: Int get() = serverSocket?.localPort ?: -1

    /** Handshake state of one connection; the ephemeral key and nonce are this side's. */
    private class NodeState {
        /**
         * A fresh 32-byte nonce and ephemeral key pair for each connection; the peer signs this
         * nonce and public key in its response, so a response cannot be replayed on another
         * connection.
         */
        val nonce: ByteArray = srnd.getByteArray(32)
        val ephemeralSecret = randomCurveScalar()
        val ephemeralPublic: ECPoint = scalarMultiplyG(ephemeralSecret)
        /**
         * Whether all cached metas are pushed to the peer once it authenticates.
         */
        @Volatile var autoSync = true
        /**
         * Guarded by synchronized(state) in sendChallenge so each side sends exactly one challenge
         * per connection.
         */
        @Volatile var challengeSent = false
        @Volatile var peerChallenge: ChallengeMessage? = null
        /**
         * Held here until the peer's response verifies, then installed on the node in
         * onChallengeResponse.
         */
        @Volatile var rxCipher: TransportCipher? = null
        @Volatile var peer: Peer? = null
        @Volatile var isBridge = false
        /**
         * Counted down once, on successful authentication; waitUntilNodeAuthenticated waits on it.
         */
        val authenticated = CountDownLatch(1)
    }

    // ---- start and close

    fun start(): GraffitiP2P {
        // Order matters from here: directories, then identities and peers, then the indexes, and
        // only then the listener, so no connection is handled before the caches are filled.
        listOf(contentDir, portalDir, tmpDir, peersDir, identitiesDir, store.graffitiDir).forEach { it.mkdirs() }
        // A missing or unreadable server.id yields null, and a new identity is then made and
        // written in its place.
        serverIdentity = loadIdentityFile(File(baseDir, "server.id")) ?: Identity().also { saveIdentityFile(File(baseDir, "server.id"), it) }
        // Files that fail to decrypt or parse are logged by loadIdentityFile and skipped.
        identitiesDir.listFiles()?.forEach { f -> loadIdentityFile(f)?.let { identities[it.key] = it } }
        peersDir.listFiles()?.forEach { f ->
            try { f.toDataInputStream().use { Peer.read(it) }.let { peers[it.key] = it } } catch (e: Exception) { log("Skipping peer file ${f.name}: ${e.message}") }
        }
        // Deleted keys are loaded first, so their metas are left out of the meta cache.
        store.loadOrMigrateDeleted(deletedCache)
        // Loaded before the metas too, though the meta load is given only the deleted set.
        store.loadOrMigrateIgnored(ignoredIdentitiesCache, ignoredContentCache)
        store.loadOrMigrateMeta(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
        quota = store.loadQuota(DEFAULT_QUOTA)

        // reuseAddress is set before bind, as it must be for it to apply, so a restart can rebind
        // a port left in TIME_WAIT.
        val server = ServerSocket()
        server.reuseAddress = true
        server.bind(InetSocketAddress(listenAddress, port))
        serverSocket = server
        // Each accepted socket becomes an inbound node whose autoSync is true; errors are logged
        // only while the node is open, since close() makes accept throw.
        pthread {
            while (!closed) {
                try {
                    addDirectNode(server.accept(), true)
                } catch (e: Exception) {
                    if (!closed) log("GraffitiP2P accept: $e")
                }
            }
        }
        // The probe answer carries this host's IPv4 addresses and the port just bound, so this
        // must follow bind.
        if (discoverable) {
            discoveryServer = ScanDiscoverServer(ownAddressInfo()).also { it.start() }
        }
        if (probeTarget != null) {
            // Probes once at once and then every discoveryIntervalMs; an interrupt during the
            // sleep ends the loop.
            pthread {
                while (!closed) {
                    try { discover() } catch (e: Exception) { log("GraffitiP2P discovery: $e") }
                    try { Thread.sleep(discoveryIntervalMs) } catch (_: InterruptedException) { break }
                }
            }
        }
        log("GraffitiP2P ${getName(serverIdentity.key)} listening on port $localPort")
        return this
    }

    override fun close() {
        // Later calls return at once. The steps run in order: stop accepting and discovering,
        // close virtual and direct nodes, drop pending sends, and only then save the meta index so
        // the final state is written.
        if (closed) return
        closed = true
        discoveryServer?.close()
        try { serverSocket?.close() } catch (_: Exception) {}
        bridgeManager.closeAllVirtualNodes()
        // toList() takes a snapshot, because each node's onClose hook removes it from directNodes
        // during the loop.
        directNodes.toList().forEach { it.close() }
        // shutdownNow interrupts the running task and discards queued sends.
        contentSender.shutdownNow()
        blockHandler.close()
        store.saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
    }

    // ---- connections

    fun connect(host: String, port: Int, autoSync: Boolean = true): TCPNode {
        // A negative port selects a bridged session, handed to the bridge manager rather than
        // opened as a socket.
        if (closed) throw IOException("GraffitiP2P is closed")
        if (port < 0) return bridgeManager.connectBridgedPeer(host, port, autoSync)
        val socket = Socket()
        // The TCP connect gives up after 10 seconds with an exception to the caller.
        socket.connect(InetSocketAddress(host, port), 10_000)
        return addDirectNode(socket, autoSync)
    }

    /**
     * Registers the node, wires its bridge, transfer and close hooks, and then begins the
     * handshake.
     */
    private fun addDirectNode(socket: Socket, autoSync: Boolean): TCPNode {
        // The reader starts inside the constructor, so the state may already exist by the time
        // it returns; stateFor creates it once either way.
        val node = TCPNode(socket, blockHandler)
        directNodes.add(node)
        // close() may have run after connect's check: it either sees this node or is seen here.
        if (closed) node.close()
        node.bridgeBlockInterceptor = { carrier, block -> bridgeManager.handleBridgeRawBlock(carrier, block) }
        node.onTransferStateChanged = { _ -> checkAndNotifyTransferState() }
        // On close the node is logged with its peer name if it authenticated, its state is
        // dropped, and the bridge manager and request tracker forget it.
        val onClose = {
            val peer = getNodePeer(node)
            logDisconnected(node, peer?.let { getName(it.key) } ?: "unauthenticated peer")
            directNodes.remove(node)
            states.remove(node)
            bridgeManager.onDirectNodeClosed(node, peer?.key)
            requestTracker.cancelForNode(node)
        }
        node.onClose = onClose
        // A socket that closed before the hook was set has already run close() without it.
        if (node.isClosed()) { node.onClose = null; onClose() } else startHandshake(node, autoSync)
        return node
    }

    /**
     * Bridged sessions run the same challenge handshake as direct sockets; onChallengeResponse
     * also checks that the key matches the one the bridge named.
     */
    fun onVirtualNodeCreated(vNode: BridgeTCPNode, inbound: Boolean, autoSync: Boolean) {
        debug("Bridged ${if (inbound) "inbound" else "outbound"} session $vNode")
        startHandshake(vNode, autoSync)
    }

    /**
     * A virtual node only needs its state and requests cleared; the bridge manager tracks the node
     * itself.
     */
    fun onVirtualNodeClosed(vNode: BridgeTCPNode) {
        states.remove(vNode)
        requestTracker.cancelForNode(vNode)
    }

    fun logDisconnected(node: TCPNode, name: String) = log("Disconnected $name ($node)")

    fun logNodeError(node: TCPNode, msg: String) = log("$node: $msg")

    fun checkAndNotifyTransferState() {
        // This considers direct and bridged nodes together: true if any one is transferring.
        val transferring = (directNodes + bridgeManager.virtualNodes()).any { it.isTransferring }
        if (transferring != lastTransferState) {
            lastTransferState = transferring
            // A failing listener is ignored so that it cannot break the node thread that reported
            // the change.
            try { onTransferStateChanged?.invoke(transferring) } catch (_: Exception) {}
        }
    }

    fun runOnContentSender(task: () -> Unit) {
        // After close() tasks are silently dropped; an exception thrown by a task is logged and
        // the sender thread goes on with the next one.
        if (!closed) contentSender.execute { try { task() } catch (e: Exception) { log("Content sender: $e") } }
    }

    /**
     * False both for unknown nodes and before the peer's response has arrived.
     */
    fun isNodeBridge(node: TCPNode): Boolean = states[node]?.isBridge ?: false

    fun getNodePeer(node: TCPNode): Peer? = states[node]?.peer

    /**
     * Picks the first open direct node authenticated as that key; bridged sessions are not
     * searched.
     */
    fun getDirectNodeForPeer(key: PeerKey): TCPNode? =
        directNodes.firstOrNull { !it.isClosed() && getNodePeer(it)?.key == key }

    fun waitUntilNodeAuthenticated(node: TCPNode, timeoutMs: Long = 15_000L): Boolean {
        // Returns false at once if the node has no handshake state, and also on timeout or if the
        // node closed meanwhile.
        val state = states[node] ?: return false
        return state.authenticated.await(timeoutMs, TimeUnit.MILLISECONDS) && !node.isClosed()
    }

    /** Authenticated connections, direct and bridged. */
    fun authenticatedNodes(): List<TCPNode> =
        (directNodes + bridgeManager.virtualNodes()).filter { !it.isClosed() && getNodePeer(it) != null }

    /**
     * Delegates to the bridge manager.
     */
    fun listBridgedPeers(bridgeNode: TCPNode): List<BridgePeerEntry> = bridgeManager.requestBridgePeerList(bridgeNode)

    /**
     * Delegates to the portal manager; node may be null.
     */
    fun createPortalPack(node: TCPNode? = null): TCPPack = portalManager.createPortalPack(node)

    // ---- handshake

    private fun stateFor(node: TCPNode) = states.computeIfAbsent(node) { NodeState() }

    /**
     * autoSync is recorded before the challenge goes out, because the response that reads it can
     * only come after.
     */
    private fun startHandshake(node: TCPNode, autoSync: Boolean) {
        stateFor(node).autoSync = autoSync
        sendChallenge(node)
    }

    /**
     * Both startHandshake and onChallenge call this. Setting the flag under the lock means the
     * first caller sends and the second returns, while the send itself runs outside the lock.
     */
    private fun sendChallenge(node: TCPNode) {
        val state = stateFor(node)
        synchronized(state) {
            if (state.challengeSent) return
            state.challengeSent = true
        }
        node.sendPlaintext(ChallengeMessage(state.nonce, state.ephemeralPublic).serialize())
    }

    /** One key per direction: HKDF over the ECDH of both ephemeral keys, salted sender first. */
    private fun transportKey(shared: ByteArray, from: ECPoint, to: ECPoint): ByteArray =
        hkdfSha256(shared, encodeCompressedPoint(from) + encodeCompressedPoint(to), "graffiti-transport-key".toByteArray(), 32)

    /**
     * Order: take the peer's challenge, send ours if not yet sent, derive both direction keys, and
     * sign a transcript of the peer's nonce and both ephemeral keys.
     */
    private fun onChallenge(node: TCPNode, state: NodeState, challenge: ChallengeMessage) {
        if (state.peerChallenge != null) throw SecurityException("Second challenge")
        state.peerChallenge = challenge
        sendChallenge(node)
        val shared = ecdhSharedSecret(state.ephemeralSecret, challenge.ephemeralDhPublic)
        // Receive key salted (peer, self) and send key salted (self, peer), so each side's send
        // key equals the other's receive key. The receive cipher is kept until the response is
        // checked.
        state.rxCipher = TransportCipher(transportKey(shared, challenge.ephemeralDhPublic, state.ephemeralPublic))
        // This side advertises itself as a bridge only over a direct connection and only while
        // bridging is enabled.
        val isBridge = isBridgeEnabled && node !is BridgeTCPNode
        val transcript = ChallengeResponseMessage.buildHandshakeTranscript(
            challenge.nonce, challenge.ephemeralDhPublic, state.ephemeralPublic, false, isBridge)
        val response = ChallengeResponseMessage(serverIdentity.asPeer(), serverIdentity.sign(transcript), false, isBridge)
        node.sendHandshakeResponseAndEnableTx(response.serialize(),
            TransportCipher(transportKey(shared, state.ephemeralPublic, challenge.ephemeralDhPublic)))
    }

    private fun onChallengeResponse(node: TCPNode, state: NodeState, response: ChallengeResponseMessage) {
        // A response is accepted only after the peer's challenge, since verifying it needs the
        // peer's ephemeral key as well as this side's nonce and key.
        val challenge = state.peerChallenge ?: throw SecurityException("Response before challenge")
        if (!response.isValidFor(state.nonce, state.ephemeralPublic, challenge.ephemeralDhPublic))
            throw SecurityException("Bad handshake signature")
        // A bridged session must authenticate as the exact key the bridge was asked to reach.
        if (node is BridgeTCPNode && !response.peer.key.arr.contentEquals(node.remotePeerKeyBytes))
            throw SecurityException("Bridged peer presented another key")
        // The peer's next block is already encrypted, so the cipher is set before this returns.
        node.rxCipher = state.rxCipher
        // The peer's bridge flag comes from its signed response.
        state.isBridge = response.isBridge
        // Setting peer is what lets onMessage route non-handshake messages to this node from now
        // on.
        state.peer = response.peer
        state.authenticated.countDown()
        log("Authenticated ${getName(response.peer.key)} on $node")
        // Sends a snapshot of every cached meta on the sender thread; the peer then requests the
        // content it lacks.
        if (state.autoSync) runOnContentSender {
            metaCache.values.toList().forEach { node.send(EncryptedMetaMessage(it).serialize()) }
        }
    }

    // ---- message routing

    private fun onMessage(node: TCPNode, header: ByteArray?, file: File?) {
        // Null headers are ignored.
        if (header == null) return
        val state = stateFor(node)
        var type = "?"
        try {
            // The type tag is read from one stream; dis is a new stream starting again at the
            // header's first byte, and that is what each read function is given.
            type = StringWritable.read(header.toDataInputStream()).str
            val dis = header.toDataInputStream()
            if (state.peer == null) {
                // Nothing but the handshake is accepted before authentication.
                when (type) {
                    ChallengeMessage.type -> onChallenge(node, state, ChallengeMessage.read(dis))
                    ChallengeResponseMessage.type -> onChallengeResponse(node, state, ChallengeResponseMessage.read(dis))
                    else -> throw SecurityException("Message before authentication")
                }
                return
            }
            when (type) {
                // Ping is answered at once on the priority path with a bare pong tag.
                PingMessage.type -> node.sendPriority(StringWritable(PongMessage.type).serialize())
                PongMessage.type -> debug("pong from $node")
                PeerRequestMessage.type -> {
                    // Keys that are neither a known peer nor a local identity are left out of the
                    // reply with no notice.
                    val found = PeerRequestMessage.read(dis).keys.mapNotNull { findAuthor(it) }
                    node.sendPriority(PeerResponseMessage(found).serialize())
                }
                // Unknown peers are stored. Metas waiting for each returned key are then taken out
                // of the queue and run through onMeta again, now that findAuthor can resolve them.
                PeerResponseMessage.type -> PeerResponseMessage.read(dis).peers.forEach { peer ->
                    if (getPeerByKey(peer.key) == null) savePeer(peer)
                    metasAwaitingAuthor.remove(peer.key)?.forEach { onMeta(node, it) }
                }
                MetaRequestMessage.type -> {
                    // Only keys present in metaCache are sent; the sending runs on the sender
                    // thread.
                    val metas = MetaRequestMessage.read(dis).keys.mapNotNull { metaCache[it] }
                    runOnContentSender { metas.forEach { node.send(EncryptedMetaMessage(it).serialize()) } }
                }
                EncryptedMetaMessage.type -> onMeta(node, EncryptedMetaMessage.read(dis).eMeta)
                ContentRequestMessage.type -> onContentRequest(node, ContentRequestMessage.read(dis))
                EncryptedContentMessage.type -> onContent(node, EncryptedContentMessage.read(dis), file)
                // Only logged; no retry is scheduled.
                ContentNotFoundMessage.getType() -> ContentNotFoundMessage.read(dis).keys.forEach { debug("$node has no content for $it") }
                // A second handshake on an authenticated connection is refused and the node is
                // closed.
                ChallengeMessage.type, ChallengeResponseMessage.type -> throw SecurityException("Handshake after authentication")
                PortalListRequestMessage.type -> portalManager.handleListRequest(node, header)
                PortalListResponseMessage.type -> portalManager.handleListResponse(node, header, file)
                PortalChunkRequestMessage.type -> portalManager.handleChunkRequest(node, header)
                PortalChunkResponseMessage.type -> portalManager.handleChunkResponse(header, file)
                BridgeListRequestMessage.type -> bridgeManager.handleListRequest(node, header)
                BridgeListResponseMessage.type -> bridgeManager.handleListResponse(node, header)
                else -> logNodeError(node, "Unknown message type $type")
            }
        } catch (e: SecurityException) {
            // Security failures always close the node. Other errors close it only before
            // authentication, so a bad message from an authenticated peer costs just that message.
            logNodeError(node, "Refused $type: ${e.message}; closing")
            node.close()
        } catch (e: Exception) {
            logNodeError(node, "Error handling $type: $e")
            if (state.peer == null) node.close()
        }
    }

    /**
     * Remote peers are searched first; a local identity with the same key bytes serves as its own
     * author.
     */
    private fun findAuthor(key: PeerKey): Peer? = getPeerByKey(key) ?: getIdentityByKey(IdentityKey(key.arr))?.asPeer()

    /**
     * A meta is dropped if either its key or its author's key is on the ignore list.
     */
    private fun isIgnored(eMeta: EncryptedContentMetaData) =
        ignoredContentCache.contains(eMeta.key) || ignoredIdentitiesCache.contains(IdentityKey(eMeta.author.arr))

    /**
     * Already known: only content is requested, if missing. Unknown author: the meta is queued and
     * the author requested. Otherwise the signature is checked before the meta is stored and its
     * content requested.
     */
    private fun onMeta(node: TCPNode, eMeta: EncryptedContentMetaData) {
        val key = eMeta.key
        if (isMessageDeleted(key) || isIgnored(eMeta)) return
        if (metaCache.containsKey(key)) {
            if (!hasContent(key)) node.send(ContentRequestMessage(listOf(key)).serialize())
            return
        }
        val author = findAuthor(eMeta.author)
        if (author == null) {
            // Several metas from one unknown author share a single queue entry, but every such
            // meta sends its own PeerRequest.
            metasAwaitingAuthor.computeIfAbsent(eMeta.author) { CopyOnWriteArrayList() }.add(eMeta)
            node.sendPriority(PeerRequestMessage(listOf(eMeta.author)).serialize())
            return
        }
        if (!eMeta.verify(author)) {
            logNodeError(node, "Dropping meta $key: bad author signature")
            return
        }
        storeMeta(eMeta, System.currentTimeMillis(), null)
        node.send(ContentRequestMessage(listOf(key)).serialize())
    }

    /**
     * Runs on the sender thread. Keys lacking either a meta or a content file are gathered and
     * reported in one ContentNotFound after the others are sent.
     */
    private fun onContentRequest(node: TCPNode, request: ContentRequestMessage) {
        runOnContentSender {
            val missing = ArrayList<EncryptedMetaKey>()
            for (key in request.keys) {
                val eMeta = metaCache[key]
                val file = contentFile(key)
                if (eMeta == null || !file.isFile) { missing.add(key); continue }
                node.send(EncryptedContentMessage(eMeta, file.length()).serialize(), FileSource(file))
            }
            if (missing.isNotEmpty()) node.sendPriority(ContentNotFoundMessage(missing).serialize())
        }
    }

    /**
     * file is the temp file spooled by the block handler; a content message without one is
     * ignored, and so is content that is already stored.
     */
    private fun onContent(node: TCPNode, message: EncryptedContentMessage, file: File?) {
        if (file == null) return
        val key = message.eMeta.key
        if (isMessageDeleted(key) || isIgnored(message.eMeta) || hasContent(key)) return
        // The local meta is preferred to the one carried in the message when both exist.
        val eMeta = metaCache[key] ?: message.eMeta
        val author = findAuthor(eMeta.author)
        val identity = getIdentityByKey(eMeta.recipient)
        // With no known author the content is rejected. For a local recipient it is fully verified
        // with the identity; otherwise only the ciphertext is checked against the author.
        val ok = when {
            author == null -> false
            identity != null -> eMeta.verify(author, FileSource(file), identity)
            else -> eMeta.verifyCiphertext(author, FileSource(file))
        }
        if (!ok) {
            logNodeError(node, "Dropping content $key: verification failed")
            return
        }
        val target = contentFile(key)
        // A rename is tried first; if it fails, for example across file systems, the file is
        // copied instead.
        if (!file.renameTo(target)) file.copyTo(target, overwrite = true)
        // A message deleted while its content was being verified stays deleted.
        if (isMessageDeleted(key)) {
            target.delete()
            return
        }
        // Content can arrive for a meta never seen by onMeta; its carried meta is then stored with
        // the arrival time.
        if (!metaCache.containsKey(key)) storeMeta(eMeta, System.currentTimeMillis(), null)
        log("Stored message ${getName(key)} from ${getName(eMeta.author)}")
        pushNewMessage(key)
        checkAndEnforceQuota()
    }

    // ---- store

    private fun contentFile(key: EncryptedMetaKey) = File(contentDir, key.toString())

    /**
     * serializedBytes is null for metas from the network or from sendMessage; imports pass the
     * bytes they already read.
     */
    private fun storeMeta(eMeta: EncryptedContentMetaData, time: Long, serializedBytes: ByteArray?) {
        metaCache[eMeta.key] = eMeta
        metaTimeCache[eMeta.key] = time
        store.appendMetaIndex(eMeta, time, serializedBytes, metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
    }

    fun getMetaByKey(key: EncryptedMetaKey): EncryptedContentMetaData? = metaCache[key]

    fun getMetaTimeByKey(key: EncryptedMetaKey): Long? = metaTimeCache[key]

    /** Contents are always kept as files under contentDir, so no small content is held apart. */
    fun getSmallContentBytes(key: EncryptedMetaKey): ByteArray? = null

    fun getPeerByKey(key: PeerKey): Peer? = peers[key]

    /**
     * The peer file is named by key.toString() and rewritten on every save.
     */
    fun savePeer(peer: Peer) {
        peers[peer.key] = peer
        File(peersDir, peer.key.toString()).writeBytes(peer.serialize())
    }

    fun listIdentities(): List<Identity> = identities.values.toList()

    fun getIdentityByKey(key: IdentityKey): Identity? = identities[key]

    /** Creates a local identity, or adds the given one, and keeps it through identityCrypto. */
    fun addIdentity(identity: Identity = Identity()): Identity {
        // The file is written before the map entry is added, so a failed write throws and leaves
        // the identity unlisted.
        saveIdentityFile(File(identitiesDir, identity.key.toString()), identity)
        identities[identity.key] = identity
        return identity
    }

    /**
     * The serialized identity passes through identityCrypto before it reaches disk;
     * loadIdentityFile reverses this.
     */
    private fun saveIdentityFile(file: File, identity: Identity) = file.writeBytes(identityCrypto.encrypt(identity.serialize()))

    /**
     * Any read, decryption or parse failure is logged and yields null, as does a path that is not
     * a file.
     */
    private fun loadIdentityFile(file: File): Identity? = try {
        if (file.isFile) Identity.read(identityCrypto.decrypt(file.readBytes()).toDataInputStream()) else null
    } catch (e: Exception) {
        log("Failed to load identity ${file.name}: ${e.message}"); null
    }

    fun isMessageDeleted(key: EncryptedMetaKey): Boolean = deletedCache.contains(key)

    /**
     * True once the content file exists, whether it came from a peer, sendMessage or an import.
     */
    fun hasContent(key: EncryptedMetaKey): Boolean = contentFile(key).isFile

    fun onImportedContentStored(key: EncryptedMetaKey, file: File) = debug("Imported content ${getName(key)} (${file.length()} bytes)")

    /**
     * Imports keep the pack's lastModified as the stored time, so the quota and listing order
     * follow it.
     */
    fun putImportedMeta(key: EncryptedMetaKey, eMeta: EncryptedContentMetaData, lastModified: Long, serializedBytes: ByteArray?) =
        storeMeta(eMeta, lastModified, serializedBytes)

    /** Decrypts the metas of local recipients ahead of listing. */
    fun triggerMetaWarmup(keys: Collection<EncryptedMetaKey>) = runOnContentSender { keys.forEach { decryptedMeta(it) } }

    /**
     * Returns null when the meta is unknown, when its recipient is not a local identity, or when
     * decryption throws.
     */
    private fun decryptedMeta(key: EncryptedMetaKey): ContentMeta? {
        decryptedMetaCache[key]?.let { return it }
        val eMeta = metaCache[key] ?: return null
        val identity = getIdentityByKey(eMeta.recipient) ?: return null
        return try { eMeta.decrypt(identity).first.also { decryptedMetaCache[key] = it } } catch (e: Exception) { null }
    }

    /**
     * The node list is taken now, but the sends run later on the sender thread, so nodes that
     * authenticate in between do not get this push.
     */
    fun pushNewMessage(key: EncryptedMetaKey) {
        val eMeta = metaCache[key] ?: return
        val nodes = authenticatedNodes()
        runOnContentSender { nodes.forEach { it.send(EncryptedMetaMessage(eMeta).serialize()) } }
    }

    /** Deletes the oldest messages until the stored content fits the quota. */
    fun checkAndEnforceQuota() {
        // Only content files of metas still in the cache are counted. For example, with a quota of
        // 100 and files of 60 (time 1), 50 (time 2) and 30 (time 3), used is 140.
        var used = metaCache.keys.sumOf { contentFile(it).length() }
        if (used <= quota) return
        // Continuing the example: entry time 1 is taken off first, used drops to 80, and the next
        // pass stops since 80 ≤ 100, leaving two messages.
        val oldest = metaTimeCache.map { PurgeOldestMsgEntry(it.key, it.value) }.sortedBy { it.lastModified }
        for (entry in oldest) {
            if (used <= quota) break
            // The size is subtracted before deleteMessage removes the file; a message without
            // content counts as 0.
            used -= contentFile(entry.key).length()
            log("Quota: purging ${getName(entry.key)}")
            deleteMessage(entry.key)
        }
    }

    /**
     * The new quota is saved and enforced at once, so lowering it can delete messages immediately.
     */
    fun setQuota(bytes: Long) {
        quota = bytes
        store.saveQuota(bytes)
        checkAndEnforceQuota()
    }

    // ---- messages

    /** Encrypts source for recipient, signs it as author, stores it and passes it to the peers. */
    fun sendMessage(author: Identity, recipient: Peer, source: Source, name: String, type: String): EncryptedMetaKey {
        // A fresh master password for each message; the content stream uses a key derived from it,
        // and the meta is encrypted for the recipient together with it.
        val masterPass = Password256.createPassword()
        // Masking with Long.MAX_VALUE clears the sign bit, so the name never contains a minus
        // sign.
        val tmp = File(tmpDir, "send_${srnd.nextLong() and Long.MAX_VALUE}.tmp")
        try {
            Encrypt.encrypt(deriveSubPassword(masterPass, "content-stream-key"), source, FileSink(tmp, false))
            // The content key is the hash of the encrypted file, not of the plaintext.
            val contentKey = ContentKey(FileSource(tmp).hash256())
            // The length recorded is that of the encrypted temp file.
            val meta = ContentMeta(name, type, tmp.length(), System.currentTimeMillis())
            val eMeta = meta.encrypt(author, recipient, contentKey, masterPass)
            if (!tmp.renameTo(contentFile(eMeta.key))) tmp.copyTo(contentFile(eMeta.key), overwrite = true)
            storeMeta(eMeta, System.currentTimeMillis(), null)
            pushNewMessage(eMeta.key)
            checkAndEnforceQuota()
            return eMeta.key
        } finally {
            // After a successful rename the temp file is gone and this delete does nothing; after
            // a copy or a failure it removes the leftover.
            tmp.delete()
        }
    }

    /**
     * Text is sent as UTF-8 under the fixed name text.txt and type txt.
     */
    fun sendText(author: Identity, recipient: Peer, text: String): EncryptedMetaKey =
        sendMessage(author, recipient, BinarySource(text.toByteArray(Charsets.UTF_8)), "text.txt", "txt")

    /** Newest first; the body holds the decrypted name, type, length and created time where a local identity is the recipient. */
    fun listMessages(): List<ListMessagesEntry> = metaCache.values.map { eMeta ->
        val key = eMeta.key
        // These fields come from the encrypted meta and are always present; the decrypted ones
        // below appear only for local recipients.
        val json = JSONObject()
            .put("key", key.toString())
            .put("author", eMeta.author.toString())
            .put("authorName", getName(eMeta.author))
            .put("recipient", eMeta.recipient.toString())
            .put("hasContent", hasContent(key))
        decryptedMeta(key)?.let { json.put("name", it.name).put("type", it.type).put("length", it.length).put("created", it.created) }
        // A meta without a stored time sorts as 0, that is, last.
        ListMessagesEntry(metaTimeCache[key] ?: 0L, key, json)
    }.sortedByDescending { it.fileTime }

    /** The decrypted content of a message whose recipient is a local identity. */
    fun readMessage(key: EncryptedMetaKey): Content {
        // Each check throws IllegalStateException with its message: an unknown key, a recipient
        // that is not local, or content that has not arrived.
        val eMeta = checkNotNull(metaCache[key]) { "No message $key" }
        val identity = checkNotNull(getIdentityByKey(eMeta.recipient)) { "Message $key is not for a local identity" }
        check(hasContent(key)) { "Content of $key has not arrived" }
        val (meta, pass) = eMeta.decrypt(identity)
        return FileSource(contentFile(key)).decrypt(pass, meta)
    }

    /**
     * The key is added to deletedCache before the caches and file are cleared, so onMeta and
     * onContent running at the same time already treat it as deleted.
     */
    fun deleteMessage(key: EncryptedMetaKey) {
        deletedCache.add(key)
        store.appendDeletedIndex(key, deletedCache)
        metaCache.remove(key)
        metaTimeCache.remove(key)
        decryptedMetaCache.remove(key)
        contentFile(key).delete()
        // Deletes are appended one by one, and the whole meta index is rewritten once enough of
        // them pile up.
        if (uncompactedDeletes.incrementAndGet() >= GraffitiIndexStore.META_INDEX_COMPACT_THRESHOLD)
            store.saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
    }

    /** Messages of an ignored author are no longer taken in. */
    fun ignoreIdentity(key: IdentityKey) {
        // Already-stored messages from this author are kept; only incoming metas and contents are
        // dropped.
        ignoredIdentitiesCache.add(key)
        store.saveIgnoredIndex(ignoredIdentitiesCache, ignoredContentCache)
    }

    /**
     * Content keys and author keys share one ignored index file, which is rewritten whole on each
     * change.
     */
    fun ignoreContent(key: EncryptedMetaKey) {
        ignoredContentCache.add(key)
        store.saveIgnoredIndex(ignoredIdentitiesCache, ignoredContentCache)
    }

    /**
     * Returns the count the store reports for the export.
     */
    fun exportMessages(keys: Collection<EncryptedMetaKey>, destination: File): Int = store.exportMessages(this, keys, destination)

    /**
     * The store calls back into putImportedMeta and onImportedContentStored for each message it
     * takes.
     */
    fun importPack(file: File): ImportResult = store.importPack(this, FileSource(file))

    // ---- discovery

    private fun ownAddressInfo(): PeerAddressInfo {
        // Collects the IPv4 addresses of every up, non-loopback interface; IPv6 addresses are not
        // announced.
        val addresses = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback }
            .flatMap { Collections.list(it.inetAddresses) }
            .filter { it is Inet4Address }
        // Announces the server key, the bound port and the bridge flag as they stand when start()
        // runs.
        return PeerAddressInfo(ServerKey(serverIdentity.key.arr), addresses, localPort, false, isBridgeEnabled)
    }

    /**
     * Counts a peer as connected over either a direct or a bridged authenticated node.
     */
    private fun isPeerConnected(key: PeerKey) = authenticatedNodes().any { getNodePeer(it)?.key == key }

    /**
     * Probes probeTarget, connects to every peer whose ScanDiscoverServer answers, then to the
     * peers the connected bridges list. Returns the number of connections made.
     */
    fun discover(timeoutMs: Int = 2000): Int {
        var connected = 0
        val found = ArrayList<PeerAddressInfo>()
        // The probe is this node's server key. Replies are read until one receive waits timeoutMs
        // with nothing arriving, so a steady stream of replies keeps the loop going.
        probeTarget?.let { target ->
            DatagramSocket().use { socket ->
                socket.broadcast = true
                socket.soTimeout = timeoutMs
                val probe = serverIdentity.key.arr
                socket.send(DatagramPacket(probe, probe.size, target, DISCOVERY_PORT))
                val buf = ByteArray(1500)
                try {
                    while (true) {
                        val packet = DatagramPacket(buf, buf.size)
                        socket.receive(packet)
                        // Only the bytes received are parsed; a reply longer than the 1,500-byte
                        // buffer is truncated by the socket.
                        found.add(PeerAddressInfo.read(DataInputStream(buf.inputStream(0, packet.length))))
                    }
                } catch (_: java.net.SocketTimeoutException) {
                }
            }
        }
        // Peers listed by connected bridges join the same candidate list.
        bridgeManager.discoverBridgedPeers { found.add(it) }
        // Each interface's discovery socket answers a broadcast probe: connect once per peer.
        for (info in found.distinctBy { it.key }) {
            if (closed) break
            val key = PeerKey(info.key.arr)
            // This node's own key and peers that are already authenticated are skipped.
            if (key == PeerKey(serverIdentity.key.arr) || isPeerConnected(key)) continue
            // Addresses are tried in order, and the loop stops at the first one that connects;
            // each failure is logged.
            for (address in info.addresses) {
                try {
                    connect(address.hostAddress, info.port)
                    connected++
                    break
                } catch (e: Exception) {
                    log("Discovery: cannot connect ${address.hostAddress}:${info.port}: ${e.message}")
                }
            }
        }
        // Counts connections opened, not handshakes completed.
        return connected
    }
}
