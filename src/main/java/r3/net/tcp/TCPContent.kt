/*
 * Exposes a remote item's ContentMeta fields as Content and reads its bytes through a
 * TCPInputStream over the given TCPPackClient.
 */
package r3.net.tcp

import java.io.InputStream
import r3.content.Content
import r3.content.ContentMeta

class TCPContent(val meta: ContentMeta, val client: TCPPackClient) : Content {
    override fun createInputStream(): InputStream = TCPInputStream(path, length, client)
    override val path get() = meta.name
    override val ext get() = meta.type
    override val length get() = meta.length
    override val lastModified get() = meta.created
}
