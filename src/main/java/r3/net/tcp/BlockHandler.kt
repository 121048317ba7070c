package r3.net.tcp

import java.io.Closeable

/**
 * Handler interface for processing TCPBlocks.
 * A single handler can manage multiple streams (multiplexing).
 */
interface BlockHandler : Closeable
{
    /**
     * Called when a block is received.
     */
    fun handle(node: TCPNode, block: TCPBlock)

    /**
     * Called when a TCPNode managed by this handler is closed.
     */
    fun onNodeClosed(node: TCPNode)
    {
    }

    /**
     * Returns the number of active streams managed by this handler.
     */
    fun activeStreamsCount(node: TCPNode): Int = 0

    /**
     * Called when this service (and all its streams) is shut down.
     */
    override fun close()
    {
    }
}
