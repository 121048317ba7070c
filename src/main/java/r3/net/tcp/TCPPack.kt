/*
 * Exposes a client's remote content listing as a Pack, calling listContent on every iteration.
 */
package r3.net.tcp

import r3.content.Content
import r3.pack.Pack

class TCPPack(
    val client: TCPPackClient
) : Pack {
    override fun iterator(): Iterator<Content> {
        return client.listContent().map { TCPContent(it, client) }.iterator()
    }
}
