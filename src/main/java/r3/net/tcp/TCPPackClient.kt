/*
 * Remote content source that lists metadata and reads byte chunks by path.
 */
package r3.net.tcp

import r3.content.ContentMeta

interface TCPPackClient {
    fun listContent(): List<ContentMeta>
    fun readChunk(path: String, pos: Long, maxLength: Int = TCPInputStream.DEFAULT_CHUNK_SIZE): ByteArray
}
