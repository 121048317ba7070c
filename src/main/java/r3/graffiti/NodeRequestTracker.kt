/*
 * Blocks a caller until a reply for a numbered request arrives or a timeout passes, then returns
 * that reply or a fallback. request registers a future under a fresh id before calling send.
 * complete, on the reply path, finishes that future, and cancelForNode fails every future owned by
 * one node. All three share the concurrent pending map.
 */
package r3.graffiti

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import r3.net.tcp.TCPNode

/**
 * Synchronously sends a request and returns the result of the request or default value on timeout or exception.
 * Pending requests of a node can be cancelled with [cancelForNode].
 *
 * Request flow:
 * 1. create new request to obtain id and future
 * 2. use given send to send request (with id)
 * 3. wait for future or timeout
 * 4. on completion, returns value or default
 *
 * Complete flow:
 * 1. Complete pending request by request id and value
 * 2. Remove request from pending
 * 3. Complete pending future with value (blocking request no longer blocks)
 */
class NodeRequestTracker {
    /**
     * Starts at 1 and only grows, so ids are unique within one tracker.
     */
    private val requestCounter = AtomicLong(1)
    private val pendingRequests = ConcurrentHashMap<Long, Pair<TCPNode, CompletableFuture<*>>>()

    /**
     * Execute a synchronous request with timeout.
     * Returns the value passed to [complete] or [default] on timeout or error.
     */
    fun <T> request(
        node: TCPNode,
        timeoutMs: Long,
        default: T,
        onError: ((Exception) -> Unit)? = null,
        send: (requestId: Long) -> Unit
    ): T {
        // A closed node skips both registration and send.
        if (node.isClosed()) return default

        val requestId = requestCounter.getAndIncrement()
        val future = CompletableFuture<T?>()

        // Registered before send so that a reply arriving before get is called is still matched.
        pendingRequests[requestId] = node to future

        return try {
            send(requestId)
            @Suppress("UNCHECKED_CAST")
            future.get(timeoutMs, TimeUnit.MILLISECONDS) as T
        } catch (e: Exception) {
            // Cancellation from cancelForNode is expected on disconnect, so it returns the default
            // silently, while timeouts and send failures reach onError.
            if (e !is java.util.concurrent.CancellationException
                && e.cause !is java.util.concurrent.CancellationException
            ) {
                onError?.invoke(e)
            }
            default
        } finally {
            // Removing in finally drops the entry on every path, so a late complete finds nothing.
            pendingRequests.remove(requestId)
        }
    }

    /**
     * Complete a pending request with the given value.
     */
    fun complete(requestId: Long, value: Any?) {
        // Unknown or already finished ids are ignored.
        val (_, future) = pendingRequests.remove(requestId) ?: return
        @Suppress("UNCHECKED_CAST")
        (future as CompletableFuture<Any?>).complete(value)
    }

    /**
     * Cancel all pending requests for a node (on peer disconnect).
     */
    fun cancelForNode(node: TCPNode) {
        // Removes and fails matching entries in one pass, so each blocked request returns its
        // default.
        pendingRequests.entries.removeIf { (_, pair) ->
            val (peerNode, future) = pair
            if (peerNode == node) {
                future.completeExceptionally(
                    java.util.concurrent.CancellationException("Node disconnected")
                )
                true
            } else false
        }
    }
}
