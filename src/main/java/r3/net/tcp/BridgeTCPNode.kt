/*
 * Presents a session with a remote peer as an ordinary TCPNode while every byte travels inside
 * frames on carrierNode. Outgoing blocks are encrypted with txCipher once it is set, wrapped by
 * wrapToPeerBlock and sent on the carrier. Incoming inner blocks enter through
 * receiveUnwrappedBlock, are decrypted with rxCipher when present and passed to blockHandler. The
 * companion builds and parses the carrier frames for both ends and for the bridge's rewrite. The
 * node counts as closed once closeRequested is set or the carrier is closed.
 */
package r3.net.tcp

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import r3.io.log
import r3.util.srnd

/**
 * 2-hop bridge session via a carrier node.
 *
 * Carrier blocks are plain TCPBlocks with these semantics:
 * - [-2L] route frame to a peer: payload = targetPeerKey(32) + virtualPort(int, 4) + inner id(long, 8) + inner last(byte, 1) + inner data
 * - [-3L] route frame with priority: same layout as [-2L], sent via sendPriority()
 * - [-4L] close bridged connection: payload = targetPeerKey(32) + virtualPort(int, 4)
 * - [-7L] close_from bridged connection: payload = sourcePeerKey(32) + virtualPort(int, 4)
 *
 * When the bridge forwards a block it rewrites [-2L] to [-5L] (route to user), [-3L] to [-6L]
 * (priority route to user) and [-4L] to [-7L]. The first 36 bytes are overwritten with the
 * source peer key and source virtual port without parsing the inner body.
 */
class BridgeTCPNode(
    val carrierNode: TCPNode,
    val remotePeerKeyBytes: ByteArray,
    blockHandler: BlockHandler,
    virtualPort: Int,
) : TCPNode(null, blockHandler, InetSocketAddress(carrierNode.remoteAddress.address, 0), virtualPort)
{
    override fun sendPlaintext(header: ByteArray)
    {
        if (isClosed()) return
        // Clearing the sign bit keeps the id non-negative, so it never collides with the negative
        // carrier control ids -2 to -7.
        val id = srnd.nextLong() and Long.MAX_VALUE
        lastWriteMs = System.currentTimeMillis()
        carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, TCPBlock(id, header, true), false))
    }

    /**
     * txCipher is assigned only after the header is handed to the carrier, inside txLock, so the
     * response goes out in plaintext and every later send taking the lock encrypts.
     */
    override fun sendHandshakeResponseAndEnableTx(header: ByteArray, sendCipher: TransportCipher)
    {
        if (isClosed()) return
        val id = srnd.nextLong() and Long.MAX_VALUE
        synchronized(txLock)
        {
            // Checked again under the lock because close may run between the first check and
            // acquiring txLock.
            if (isClosed()) return
            lastWriteMs = System.currentTimeMillis()
            carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, TCPBlock(id, header, true), false))
            txCipher = sendCipher
        }
    }

    override fun send(block: TCPBlock)
    {
        if (isClosed()) return
        val outgoingBlock = synchronized(txLock)
        {
            if (isClosed()) return
            // Encryption happens under txLock so it sees a consistent txCipher; the carrier send
            // happens outside the lock.
            txCipher?.let { TCPBlock(block.id, it.encrypt(block.id, block.last, block.data), block.last) } ?: block
        }
        lastWriteMs = System.currentTimeMillis()
        carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, outgoingBlock, false))
    }

    override fun sendPriority(block: TCPBlock)
    {
        if (isClosed()) return
        val outgoingBlock = synchronized(txLock)
        {
            if (isClosed()) return
            txCipher?.let { TCPBlock(block.id, it.encrypt(block.id, block.last, block.data), block.last) } ?: block
        }
        lastWriteMs = System.currentTimeMillis()
        // A priority -3 frame is used only once rxCipher is set; before that the block goes out as
        // an ordinary -2 frame.
        if (rxCipher != null) carrierNode.sendPriority(wrapToPeerBlock(remotePeerKeyBytes, outgoingBlock, true))
        else carrierNode.send(wrapToPeerBlock(remotePeerKeyBytes, outgoingBlock, false))
    }

    /**
     * Expects a block already taken out of its route frame. lastActivityMs is updated before
     * decryption. On decryption failure the block is dropped and close runs, which also sends a
     * close frame to the peer.
     */
    fun receiveUnwrappedBlock(innerBlock: TCPBlock)
    {
        if (isClosed()) return
        lastActivityMs = System.currentTimeMillis()
        val block = rxCipher?.let {
            try
            {
                TCPBlock(innerBlock.id, it.decrypt(innerBlock.id, innerBlock.last, innerBlock.data), innerBlock.last)
            }
            catch (e: Throwable)
            {
                log("BridgeTCPNode: Transport decryption failed for $this: ${e.message}")
                close()
                return
            }
        } ?: innerBlock
        blockHandler.handle(this, block)
    }

    /**
     * Only notifies the handler; the carrier connection stays open.
     */
    override fun forceClose() = blockHandler.onNodeClosed(this)

    /**
     * Unlike close, sends no close frame to the peer. The shared closeRequested guard means
     * onClose runs at most once across both paths, and it is cleared before being invoked.
     */
    fun closeFromRemote()
    {
        if (closeRequested) return
        closeRequested = true
        val cb = onClose; onClose = null; try { cb?.invoke() } catch (e: Exception) {}
        forceClose()
    }

    override fun close()
    {
        if (closeRequested) return
        closeRequested = true
        if (!carrierNode.isClosed())
        {
            // Failures are ignored so local cleanup below still runs.
            try { carrierNode.sendPriority(createCloseToPeerBlock(remotePeerKeyBytes)) } catch (e: Exception) {}
        }
        val cb = onClose; onClose = null; try { cb?.invoke() } catch (e: Exception) {}
        forceClose()
    }

    override fun isClosed(): Boolean = closeRequested || carrierNode.isClosed()

    override fun toString(): String = "BridgeNode ${remoteAddress.address.hostAddress}:$remotePort"

    companion object
    {
        const val CLOSE_PAYLOAD_SIZE = 32 + 4
        // destKey(32) + virtualPort(int=0) + id(long=8) + last(byte=1)
        const val ROUTE_HEADER_SIZE = CLOSE_PAYLOAD_SIZE + 8 + 1

        // Layout: key at 0–31, a zero int at 32–35, inner id at 36–43, last flag at 44, inner data
        // from 45. For example, 10 bytes of inner data give a 55-byte payload.
        fun wrapToPeerBlock(targetPeerKeyBytes: ByteArray, inner: TCPBlock, priority: Boolean): TCPBlock
        {
            require(targetPeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val data = ByteArray(ROUTE_HEADER_SIZE + inner.data.size)
            System.arraycopy(targetPeerKeyBytes, 0, data, 0, 32)
            ByteBuffer.wrap(data).putInt(32, 0)
            ByteBuffer.wrap(data).putLong(32 + 4, inner.id)
            data[44] = if (inner.last) 1 else 0
            System.arraycopy(inner.data, 0, data, ROUTE_HEADER_SIZE, inner.data.size)
            return TCPBlock(if (priority) TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID else TCPBlock.BRIDGE_TO_PEER_ID, data, last = true)
        }

        fun createCloseToPeerBlock(targetPeerKeyBytes: ByteArray): TCPBlock
        {
            require(targetPeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            // The virtual port bytes stay zero.
            return TCPBlock(TCPBlock.BRIDGE_TO_PEER_CLOSE_ID, ByteArray(CLOSE_PAYLOAD_SIZE).also { System.arraycopy(targetPeerKeyBytes, 0, it, 0, 32) }, last = true)
        }

        fun createCloseFromPeerBlock(sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int = 0): TCPBlock
        {
            require(sourcePeerKeyBytes.size == 32) { "PeerKey must be 32 bytes" }
            val data = ByteArray(CLOSE_PAYLOAD_SIZE)
            System.arraycopy(sourcePeerKeyBytes, 0, data, 0, 32)
            ByteBuffer.wrap(data).putInt(32, sourceVirtualPort)
            return TCPBlock(TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID, data, last = true)
        }

        // Returns a copy of the first 32 bytes, or null if the payload is shorter.
        fun extractPeerKeyBytes(block: TCPBlock): ByteArray? = if (block.data.size >= 32) block.data.copyOfRange(0, 32) else null

        fun extractVirtualPort(block: TCPBlock): Int = if (block.data.size >= CLOSE_PAYLOAD_SIZE) ByteBuffer.wrap(block.data, 32, 4).int else -1

        // Returns null for ids other than -2, -3 and -4, or for short data. Payloads of 36 bytes
        // or more are overwritten in place, so the caller's block data changes. A 32–35 byte
        // payload is copied and zero-padded to 36 first. Bytes from 36 onward are left untouched.
        fun rewriteForRecipient(block: TCPBlock, sourcePeerKeyBytes: ByteArray, sourceVirtualPort: Int): TCPBlock?
        {
            if (block.data.size < 32 || sourcePeerKeyBytes.size != 32) return null
            val id = when (block.id)
            {
                TCPBlock.BRIDGE_TO_PEER_ID -> TCPBlock.BRIDGE_FROM_PEER_ID
                TCPBlock.BRIDGE_TO_PEER_PRIORITY_ID -> TCPBlock.BRIDGE_FROM_PEER_PRIORITY_ID
                TCPBlock.BRIDGE_TO_PEER_CLOSE_ID -> TCPBlock.BRIDGE_FROM_PEER_CLOSE_ID
                else -> return null
            }
            val data = if (block.data.size >= CLOSE_PAYLOAD_SIZE) block.data else block.data.copyOf(CLOSE_PAYLOAD_SIZE)
            System.arraycopy(sourcePeerKeyBytes, 0, data, 0, 32)
            ByteBuffer.wrap(data, 32, 4).putInt(sourceVirtualPort)
            return TCPBlock(id, data, last = true)
        }

        // Returns null below 45 bytes. The id is read from offset 36, and any non-zero byte at 44
        // means last.
        fun unwrapInnerBlock(block: TCPBlock): TCPBlock?
        {
            if (block.data.size < ROUTE_HEADER_SIZE) return null
            return TCPBlock(
                ByteBuffer.wrap(block.data).getLong(36),
                block.data.copyOfRange(ROUTE_HEADER_SIZE, block.data.size),
                last = block.data[44] != 0.toByte()
            )
        }
    }
}
