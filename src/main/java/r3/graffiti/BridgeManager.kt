/*
 * Multiplexes virtual peer connections over existing TCP links to bridge nodes, both as a relay
 * that forwards wrapped blocks between two directly connected peers and as a client that hosts
 * local virtual nodes for peers reached through a bridge. Each remote peer gets a stable negative
 * virtual port, and bridgeDirectory maps a bridge host plus virtual port to the carrier link and
 * peer key. Peer-list responses and delivered blocks fill that directory, and connectBridgedPeer
 * then reads it to build or reuse a BridgeTCPNode. Close paths keep bridgeNodes,
 * bridgeNodeInboundMap and activeBridgePairs consistent.
 */
package r3.graffiti

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import r3.io.closeAll
import r3.io.debug
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.net.discover.PeerAddressInfo
import r3.net.tcp.BridgeTCPNode
import r3.net.tcp.TCPBlock
import r3.net.tcp.TCPNode
import r3.pke.PeerKey
import r3.pke.ServerKey
import r3.pke.getName

class BridgeManager(
	private val p2p: GraffitiP2P,
	private val requestTracker: NodeRequestTracker
) {
	/**
	 * Counts downward from -1, so the first peer gets -1, the second -2, and so on; virtual ports
	 * never collide with real non-negative TCP ports.
	 */
	private val nextBridgeVirtualPort = AtomicInteger(-1)
	private val peerToBridgeVirtualPort = ConcurrentHashMap<PeerKey, Int>()
	/**
	 * Keyed by (bridge host as an IP string when resolvable, virtual port); the value is the
	 * carrier link and the peer key behind that port.
	 */
	private val bridgeDirectory = ConcurrentHashMap<Pair<String, Int>, Pair<TCPNode, PeerKey>>()
	private val bridgeNodes = ConcurrentHashMap<Pair<TCPNode, PeerKey>, BridgeTCPNode>()
	private val bridgeNodeInboundMap = ConcurrentHashMap<BridgeTCPNode, Boolean>()
	/**
	 * Relay-side record of which peers currently exchange bridged traffic through this node,
	 * stored in both directions so either side's disconnect can notify the other.
	 */
	private val activeBridgePairs = ConcurrentHashMap<PeerKey, MutableSet<PeerKey>>()

	fun getOrAssignVirtualPort(peerKey: PeerKey): Int {
		// computeIfAbsent keeps one port per peer even under concurrent calls; repeated calls for
		// the same key return the same number.
		return peerToBridgeVirtualPort.computeIfAbsent(peerKey) { nextBridgeVirtualPort.getAndDecrement() }
	}

	fun virtualNodes(): List<BridgeTCPNode> = bridgeNodes.values.toList()

	fun isInbound(vNode: BridgeTCPNode): Boolean = bridgeNodeInboundMap[vNode] ?: false

	fun removeNode(node: TCPNode): Boolean {
		return bridgeNodes.entries.removeIf { it.value == node }
	}

	fun findConnectedVirtualNode(normalizedHost: String, port: Int): BridgeTCPNode? {
		// A match on either the resolved IP string or the raw host string is accepted, because
		// directory keys may hold either form.
		return bridgeNodes.values.find { !it.isClosed() && it.remotePort == port && (it.remoteAddress.address?.hostAddress == normalizedHost || it.remoteAddress.hostString == normalizedHost) }
	}

	fun connectBridgedPeer(host: String, virtualPort: Int, autoSync: Boolean = true): BridgeTCPNode {
		// A non-negative port is rejected with IllegalArgumentException, since only virtual ports
		// identify bridged peers.
		require(virtualPort < 0) { "Virtual bridge port must be negative, got $virtualPort" }

		// Resolution failure falls back to the trimmed text, and both forms are tried as lookup
		// keys below.
		val normalizedHost = try { InetAddress.getByName(host.trim()).hostAddress ?: host.trim() } catch (_: Exception) { host.trim() }
		var target = bridgeDirectory[Pair(normalizedHost, virtualPort)]
		if (target == null) target = bridgeDirectory[Pair(host.trim(), virtualPort)]
		
		// A stale entry whose carrier link has closed is treated like a missing one and triggers a
		// fresh lookup.
		if (target == null || target.first.isClosed()) {
			val bridgeNode = p2p.directNodes.find {
				!it.isClosed() && p2p.isNodeBridge(it) &&
					(it.remoteAddress.address?.hostAddress == normalizedHost || it.remoteAddress.hostString == host.trim())
			}
			if (bridgeNode != null) {
				// Blocks until the list response arrives or times out; handleListResponse fills
				// bridgeDirectory before completing the request, so the retry lookup can see new
				// entries.
				requestBridgePeerList(bridgeNode)
				target = bridgeDirectory[Pair(normalizedHost, virtualPort)]
				if (target == null) target = bridgeDirectory[Pair(host.trim(), virtualPort)]
			}
		}

		// Throws IllegalStateException when no connected bridge has announced this virtual port.
		val (carrierNode, remotePeerKey) = checkNotNull(target) {
			"Bridged peer at $host:$virtualPort is not available on any connected bridge"
		}
		check(!carrierNode.isClosed()) { "Bridge connection to $host is closed" }
		return getOrCreateBridgeNode(carrierNode, remotePeerKey, virtualPort, false, autoSync)
	}

	fun disconnectBridgedPeer(host: String, virtualPort: Int) {
		val normalizedHost = try { InetAddress.getByName(host.trim()).hostAddress ?: host.trim() } catch (_: Exception) { host.trim() }
		val toClose = bridgeNodes.values.filter {
			!it.isClosed() && it.remotePort == virtualPort &&
				(it.remoteAddress.address?.hostAddress == normalizedHost || it.remoteAddress.hostString == host.trim())
		}
		toClose.forEach { it.close() }
	}

	fun getOrCreateBridgeNode(carrierNode: TCPNode, remotePeerKey: PeerKey, virtualPort: Int, inbound: Boolean, autoSync: Boolean = true): BridgeTCPNode {
		val key = Pair(carrierNode, remotePeerKey)
		val existing = bridgeNodes[key]
		if (existing != null && !existing.isClosed()) return existing
		// Negative ports come from the bridge and are kept as given, for example -3 stays -3; a
		// non-negative value instead takes this side's own counter-assigned port for the peer.
		val actualVirtualPort = if (virtualPort >= 0) getOrAssignVirtualPort(remotePeerKey) else virtualPort
		val normalizedHost = carrierNode.remoteAddress.address?.hostAddress ?: carrierNode.remoteAddress.hostString
		bridgeDirectory[Pair(normalizedHost, actualVirtualPort)] = Pair(carrierNode, remotePeerKey)
		val vNode = BridgeTCPNode(carrierNode, remotePeerKey.arr.copyOf(), p2p.blockHandler, actualVirtualPort)
		// Set only when this call's node was stored, so a concurrently created live node wins
		var isNew = false
		// compute is atomic per key, so only one of two racing callers installs its node; the
		// loser's vNode is discarded without callbacks being wired.
		val created = bridgeNodes.compute(key) { _, current ->
			if (current != null && !current.isClosed()) current
			else {
				isNew = true
				vNode
			}
		}!!
		if (!isNew) return created
		bridgeNodeInboundMap[vNode] = inbound
		vNode.onTransferStateChanged = { _ -> p2p.checkAndNotifyTransferState() }
		// Removing with both key and value leaves a newer replacement node under the same key
		// untouched.
		vNode.onClose = { 
			val actualPeer = p2p.getNodePeer(vNode)?.key
			val peerName = if (actualPeer != null) getName(actualPeer) else getName(remotePeerKey)
			p2p.logDisconnected(vNode, peerName)
			bridgeNodes.remove(key, vNode)
			bridgeNodeInboundMap.remove(vNode)
			p2p.onVirtualNodeClosed(vNode)
		}
		// Runs only for a newly stored node, after the close and transfer callbacks are attached.
		p2p.onVirtualNodeCreated(vNode, inbound, autoSync)
		return vNode
	}

	fun handleBridgeRawBlock(carrierNode: TCPNode, block: TCPBlock) {
		try {
			when (block.id) {
				// Blocks to be relayed by this bridge to another directly connected peer; -4 closes the session
				TCPBlock.BRIDGE_TO_PEER_ID, TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID, TCPBlock.BRIDGE_TO_PEER_CLOSE_ID -> {
					val remotePeerKeyBytes = BridgeTCPNode.extractPeerKeyBytes(block) ?: return

					if (!p2p.isBridgeEnabled) {
						if (block.id != TCPBlock.BRIDGE_TO_PEER_CLOSE_ID) {
							// No close is sent in reply to a close block, so two sides never echo
							// closes back and forth.
							try { carrierNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(remotePeerKeyBytes)) } catch (_: Exception) { }
						}
						return
					}

					val sourcePeer = p2p.getNodePeer(carrierNode) ?: return
					val destPeerKey = PeerKey(remotePeerKeyBytes)
					val destNode = p2p.getDirectNodeForPeer(destPeerKey)

					val srcVirtualPort = getOrAssignVirtualPort(sourcePeer.key)

					if (destNode != null && !destNode.isClosed()) {
						// The forwarded block names the sender's key and virtual port, letting the
						// recipient route it to its own virtual node for that sender.
						val rewritten = BridgeTCPNode.rewriteForRecipient(block, sourcePeer.key.arr, srcVirtualPort) ?: return

						if (block.id == TCPBlock.BRIDGE_TO_PEER_CLOSE_ID) {
							activeBridgePairs[sourcePeer.key]?.remove(destPeerKey)
							activeBridgePairs[destPeerKey]?.remove(sourcePeer.key)
							destNode.offerBridgeBlock(rewritten, true, 2000L)
						} else {
							activeBridgePairs.computeIfAbsent(sourcePeer.key) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(destPeerKey)
							activeBridgePairs.computeIfAbsent(destPeerKey) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(sourcePeer.key)

							val isPriority = (block.id == TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID)
							// Priority blocks (-3) wait at most 2000 ms for queue space, ordinary
							// data blocks (-2) up to 5000 ms.
							val timeoutMs = if (isPriority) 2000L else 5000L
							if (!destNode.offerBridgeBlock(rewritten, isPriority, timeoutMs)) {
								log("Bridge: congestion forwarding from ${getName(sourcePeer.key)} to ${getName(destPeerKey)}, closing bridged session")
								activeBridgePairs[sourcePeer.key]?.remove(destPeerKey)
								activeBridgePairs[destPeerKey]?.remove(sourcePeer.key)
								
								// Each side is told about the other's virtual port, so both sides
								// tear down the session.
								val destVirtualPort = getOrAssignVirtualPort(destPeerKey)
								try { carrierNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(remotePeerKeyBytes, destVirtualPort)) } catch (_: Exception) { }
								try { destNode.offerBridgeBlock(BridgeTCPNode.createCloseFromPeerBlock(sourcePeer.key.arr, srcVirtualPort), true, 1000L) } catch (_: Exception) { }
							}
						}
					} else {
						// The destination is not a live direct peer, so the sender is told to
						// close, except when it is already closing.
						if (block.id != TCPBlock.BRIDGE_TO_PEER_CLOSE_ID) {
							try { carrierNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(remotePeerKeyBytes)) } catch (_: Exception) { }
						}
					}
				}
				// Blocks delivered by a bridge for a local virtual node; -7 closes it
				TCPBlock.BRIDGE_FROM_PEER_ID, TCPBlock.BRIDGE_FROM_PEER_PRIORITY_ID, TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID -> {
					val localPeerKeyBytes = BridgeTCPNode.extractPeerKeyBytes(block) ?: return
					val localPeerKey = PeerKey(localPeerKeyBytes)
					val virtualPort = BridgeTCPNode.extractVirtualPort(block)

					// Recording the sender here lets a later connectBridgedPeer to this bridge
					// host and port reuse the same carrier without a list request.
					if (virtualPort < 0) {
						val normalizedHost = carrierNode.remoteAddress.address?.hostAddress ?: carrierNode.remoteAddress.hostString
						bridgeDirectory[Pair(normalizedHost, virtualPort)] = Pair(carrierNode, localPeerKey)
					}

					if (block.id == TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID) {
						// Removed first so the closing node is no longer found, then closed as a
						// remote-initiated close.
						val vNode = bridgeNodes.remove(Pair(carrierNode, localPeerKey))
						vNode?.closeFromRemote()
						return
					}

					val innerBlock = BridgeTCPNode.unwrapInnerBlock(block) ?: return
					// Delivery to an unknown peer creates an inbound virtual node on demand.
					val vNode = getOrCreateBridgeNode(carrierNode, localPeerKey, virtualPort, true, true)
					vNode.receiveUnwrappedBlock(innerBlock)
				}
			}
		} catch (e: Exception) {
			p2p.logNodeError(carrierNode, "Error handling bridge block: ${e.message}")
		}
	}

	fun handleListRequest(node: TCPNode, rawHead: ByteArray) {
		val request = BridgeListRequestMessage.read(rawHead.toDataInputStream())

		// A request that arrives over a virtual node, or while bridging is off, gets an empty
		// list.
		val availablePeers = if (p2p.isBridgeEnabled && node !is BridgeTCPNode) {
			val others = p2p.directNodes.filter { it != node && !it.isClosed() }

			// Peers whose identity is not yet known are left out, and every listed peer receives
			// its stable virtual port.
			others.mapNotNull { n ->
				val peer = p2p.getNodePeer(n) ?: return@mapNotNull null
				val vp = getOrAssignVirtualPort(peer.key)
				BridgePeerEntry(peer.key, vp)
			}
		} else emptyList()

		try {
			node.sendPriority(BridgeListResponseMessage(request.requestId, availablePeers).serialize())
			debug("Served BridgeListResponse (${availablePeers.size} peers) to ${node.remoteAddress}")
		} catch (e: Exception) {
			p2p.logNodeError(node, "Error serving BridgeListRequest: ${e.message}")
		}
	}

	fun handleListResponse(node: TCPNode, rawHead: ByteArray) {
		val response = BridgeListResponseMessage.read(rawHead.toDataInputStream())

		val normalizedHost = node.remoteAddress.address?.hostAddress ?: node.remoteAddress.hostString
		for (entry in response.entries) {
			// Entries with a non-negative port or a key not 32 bytes long are not stored, but they
			// still reach the waiting requester.
			if (entry.virtualPort < 0 && entry.peerKey.arr.size == 32) {
				bridgeDirectory[Pair(normalizedHost, entry.virtualPort)] = Pair(node, entry.peerKey)
			}
		}

		requestTracker.complete(response.requestId, response.entries)
	}

	fun requestBridgePeerList(bridgeNode: TCPNode, timeoutMs: Long = 3000): List<BridgePeerEntry> {
		// The empty list is the fallback value, and failures are only logged at debug level.
		return requestTracker.request(
			bridgeNode, timeoutMs, emptyList(),
			{ e -> debug("BridgeListRequest to ${bridgeNode.remoteAddress} timed out or failed: ${e.message}") },
			{ id -> bridgeNode.sendPriority(BridgeListRequestMessage(id).serialize()) }
		)
	}

	fun discoverBridgedPeers(found: (PeerAddressInfo) -> Unit) {
		val bridgeNodes = p2p.directNodes.filter { !it.isClosed() && p2p.isNodeBridge(it) }

		for (bridgeNode in bridgeNodes) {
			val peers = requestBridgePeerList(bridgeNode)
			// Bridges without a resolved address are skipped, as a peer entry needs an IP to dial.
			val addr = bridgeNode.remoteAddress.address ?: continue
			for (entry in peers) {
				// This node's own key is filtered out, since a bridge lists every other direct
				// peer, which includes the requester.
				if (!entry.peerKey.arr.contentEquals(p2p.serverIdentity.key.arr)) {
					found(
						PeerAddressInfo(
							ServerKey(entry.peerKey.arr),
							listOf(addr),
							entry.virtualPort,
							false,
							false
						)
					)
				}
			}
		}
	}

	fun onBridgeDisabled() {
		// Sets are copied before clearing, so the notification loop is not affected by relaying
		// that runs at the same time.
		val activePairs = activeBridgePairs.map { it.key to it.value.toSet() }
		activeBridgePairs.clear()

		for ((sourceKey, destKeys) in activePairs) {
			val sourceDirectNode = p2p.getDirectNodeForPeer(sourceKey) ?: continue

			for (destKey in destKeys) {
				// The close names the destination, so it carries the destination's port; -1 is used
				// when that peer never received a port.
				val destVirtualPort = peerToBridgeVirtualPort[destKey] ?: -1
				try {
					sourceDirectNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(destKey.arr, destVirtualPort))
				} catch (_: Exception) { }
			}
		}
	}

	fun onDirectNodeClosed(node: TCPNode, disconnectedPeerKey: PeerKey?) {
		// Collected into a list first because closeFromRemote may change bridgeNodes while it
		// runs.
		val toClose = bridgeNodes.entries.filter { it.key.first == node }.map { it.value }
		toClose.forEach { it.closeFromRemote() }

		// Entries carried by the dead link are removed so lookups no longer return a closed
		// carrier.
		bridgeDirectory.entries.removeIf { it.value.first == node }

		if (disconnectedPeerKey != null) {
			val targetPeers = activeBridgePairs.remove(disconnectedPeerKey) ?: emptySet()
			val closedVirtualPort = peerToBridgeVirtualPort[disconnectedPeerKey] ?: -1

			for (destKey in targetPeers) {
				// The reverse link is removed as well, keeping both directions in step.
				activeBridgePairs[destKey]?.remove(disconnectedPeerKey)

				val destDirectNode = p2p.getDirectNodeForPeer(destKey)
				if (destDirectNode != null && !destDirectNode.isClosed()) {
					try {
						destDirectNode.sendPriority(BridgeTCPNode.createCloseFromPeerBlock(
							disconnectedPeerKey.arr, closedVirtualPort))
					} catch (_: Exception) { }
				}
			}
		}
	}

	fun closeAllVirtualNodes() {
		val nodes = bridgeNodes.values.toList()
		// Clearing before closing means each node's own removal in onClose finds nothing left to
		// remove.
		bridgeNodes.clear()
		closeAll(*nodes.toTypedArray())
	}
}
