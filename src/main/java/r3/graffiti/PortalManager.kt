/*
 * Serves a node's "portal" (a browsable set of files) to itself and to peers, as a content listing
 * plus byte-range chunks. The portal folder is served in one of three ways: as a single binary
 * pack archive, as the visible files under the folder, or as a generated default index.html when
 * the folder has no visible files. createPortalPack hands out a TCPPack that either reads locally
 * or sends list and chunk requests to a peer and waits on NodeRequestTracker. The handle* methods
 * are the network side: requests are answered on the content sender, and responses complete the
 * pending request by its requestId.
 */
package r3.graffiti

import r3.content.Content
import r3.content.ContentMeta
import r3.http.resolveFile
import r3.io.consistentPath
import r3.io.debug
import r3.io.getExtension
import r3.io.makeRelativePath
import r3.io.serialize
import r3.io.skipFullBytes
import r3.io.toDataInputStream
import r3.net.tcp.TCPNode
import r3.net.tcp.TCPPack
import r3.net.tcp.TCPPackClient
import r3.pack.BinaryPack
import r3.pke.getName
import r3.source.FileSource
import r3.source.ListWritable
import java.io.File
import java.io.RandomAccessFile

class PortalManager(
    private val p2p: GraffitiP2P,
    private val requestTracker: NodeRequestTracker
) {

    @Volatile
    private var cachedPortalPack: CachedPortalPack? = null
    private val packCacheLock = Any()

    /**
     * Parsed snapshot of the single pack archive, valid only while the file's canonical path,
     * length and last-modified time all still match the values stored here.
     */
    private data class CachedPortalPack(
        val canonicalPath: String,
        val length: Long,
        val lastModified: Long,
        val metaList: List<ContentMeta>,
        val contentByPath: Map<String, Content>
    )

    private fun generateDefaultPortalHtml(): ByteArray {
        val nodeName = getName(p2p.serverIdentity.key)

        return """
			<!DOCTYPE html>
			<html lang="en">
			<head>
				<meta charset="UTF-8">
				<meta name="viewport" content="width=device-width, initial-scale=1.0">
				<title>$nodeName$nodeName's Portal</h1>
					<p>This node has not customized their portal yet.</p>
					<div class="hint">
						To customize your portal, add media files, a <code>.pack</code> archive, or an <code>index.html</code> web app to your node's Portal folder.
					</div>
				</div>
			</body>
			</html>
		""".trimIndent().toByteArray(Charsets.UTF_8)
    }

    /**
     * Walks upward from the file itself, testing each name before moving to its parent, so a
     * hidden file or any hidden folder between the file and the portal folder rejects it.
     * Comparison uses canonical files, so symlinks and ".." segments are resolved before the
     * portal folder is matched.
     */
    private fun isPortalFileAllowed(file: File): Boolean {
        val portalDirPath = p2p.portalDir.canonicalFile
        var current: File? = file
        while (current != null && current.canonicalFile != portalDirPath) {
            if (current.name.startsWith(".")) return false
            current = current.parentFile
        }
        // A walk that ran off the root without meeting the portal folder means the file lies outside it
        return current != null && file.isFile && !file.name.startsWith(".")
    }

    /**
     * Pack mode applies only when the portal folder holds exactly one non-hidden entry and it is a
     * file ending in ".pack" (any case); with zero or several entries, or a folder, the cache is
     * dropped and callers fall back to serving the folder.
     */
    private fun resolveSingleBinaryPack(portalDir: File): CachedPortalPack? {
        val onlyChild = portalDir.listFiles()
            ?.filter { !it.name.startsWith(".") }
            ?.singleOrNull()

        if (onlyChild == null || !onlyChild.isFile || !onlyChild.name.endsWith(".pack", ignoreCase = true)) {
            if (cachedPortalPack != null) {
                synchronized(packCacheLock) {
                    cachedPortalPack = null
                }
            }
            return null
        }

        val canonicalPath = onlyChild.canonicalPath
        val onlyChildLength = onlyChild.length()
        val onlyChildLastModified = onlyChild.lastModified()

        // Lock-free check first; the same test is repeated inside the lock so that two threads
        // seeing a stale cache parse the pack only once.
        cachedPortalPack?.takeIf {
            it.canonicalPath == canonicalPath &&
            it.length == onlyChildLength &&
            it.lastModified == onlyChildLastModified
        }?.let { return it }

        synchronized(packCacheLock) {
            cachedPortalPack?.takeIf {
                it.canonicalPath == canonicalPath &&
                it.length == onlyChildLength &&
                it.lastModified == onlyChildLastModified
            }?.let { return it }

            val source = FileSource(onlyChild)
            // A pack that is not in the format BinaryPack recognises is treated as an ordinary
            // file, so the folder listing serves it as-is.
            if (!BinaryPack.isNewFormat(source)) {
                cachedPortalPack = null
                return null
            }

            val entriesByPath = linkedMapOf<String, Content>()
            try {
                // If two entries share a path after backslashes become forward slashes, the later
                // entry replaces the earlier one; the linked map keeps first-insertion order.
                for (content in BinaryPack(source)) {
                    val normalizedPath = content.path.replace('\\', '/').trimStart(*charArrayOf())
                    if (normalizedPath.isNotEmpty()) {
                        entriesByPath[normalizedPath] = content
                    }
                }
            } catch (_: Exception) {
                cachedPortalPack = null
                return null
            }

            if (entriesByPath.isEmpty()) {
                cachedPortalPack = null
                return null
            }

            // The entry's own extension is preferred; an empty one falls back to the extension
            // taken from its path.
            val metaList = entriesByPath.map { (path, content) ->
                ContentMeta(
                    name = path,
                    type = content.ext.ifEmpty { path.getExtension() },
                    length = content.length,
                    created = content.lastModified
                )
            }.sortedBy { it.name }

            val cachedPortalPack = CachedPortalPack(
                canonicalPath = canonicalPath,
                length = onlyChildLength,
                lastModified = onlyChildLastModified,
                metaList = metaList,
                contentByPath = entriesByPath
            )
            this.cachedPortalPack = cachedPortalPack
            return cachedPortalPack
        }
    }

    /**
     * Creates the portal folder on first use so that the walk below never runs on a missing
     * directory.
     */
    fun getLocalPortalMetaList(): List<ContentMeta> {
        val portalDir = p2p.portalDir
        if (!portalDir.exists()) {
            portalDir.mkdirs()
        }

        resolveSingleBinaryPack(portalDir)?.let { return it.metaList }

        // Hidden folders below the root are not entered at all, and hidden files are dropped,
        // which matches what isPortalFileAllowed accepts for reads.
        val allowedFiles = portalDir.walkTopDown()
            .onEnter { dir -> dir == portalDir || !dir.name.startsWith(".") }
            .filter { file -> file.isFile && !file.name.startsWith(".") }
            .toList()

        if (allowedFiles.isEmpty()) {
            // Empty portal: advertise the generated default page
            val defaultHtml = generateDefaultPortalHtml()
            return listOf(
                ContentMeta(
                    name = "index.html",
                    type = "html",
                    length = defaultHtml.size.toLong(),
                    created = System.currentTimeMillis()
                )
            )
        }

        val rootPathPrefix = portalDir.consistentPath()

        // makeRelativePath gives the default name; when the file's consistent path starts with the
        // root's, the text after that prefix is used instead, so the listed names are in the same
        // form that readLocalPortalChunk resolves.
        return allowedFiles.map { file ->
            var relativePath = portalDir.makeRelativePath(file)
            if (file.consistentPath().startsWith(rootPathPrefix)) {
                relativePath = file.consistentPath().substring(rootPathPrefix.length)
            }

            ContentMeta(
                name = relativePath,
                type = file.name.getExtension(),
                length = file.length(),
                created = file.lastModified()
            )
        }.sortedBy { it.name }
    }

    /**
     * Returns null when the path is unknown and an empty array when pos is at or past the end, so
     * callers can tell "not found" apart from "no more data". The requested length is clamped to
     * 64 KiB: pos=100, maxLength=100000 on a 70000-byte file gives endPos=min(65636, 70000), so
     * 65536 bytes are read; on a 150-byte file only 50 are read.
     */
    fun readLocalPortalChunk(path: String, pos: Long, maxLength: Int): ByteArray? {
        // Negative offsets and non-positive lengths count as a read with nothing to return, not as
        // a missing file.
        if (pos < 0 || maxLength <= 0) return ByteArray(0)
        val safeMaxLength = maxLength.coerceIn(1, 65536)
        val portalDir = p2p.portalDir
        if (!portalDir.exists()) {
            portalDir.mkdirs()
        }

        val normalizedRequestPath = path.replace('\\', '/').trimStart(*charArrayOf())

        // In pack mode a path missing from the archive returns null immediately; the folder and
        // the default page are never consulted.
        resolveSingleBinaryPack(portalDir)?.let { cachedPack ->
            val content = cachedPack.contentByPath[normalizedRequestPath]
                ?: cachedPack.contentByPath[path]
                ?: return null
            if (pos >= content.length) return ByteArray(0)

            val endPos = minOf(pos + safeMaxLength, content.length)
            // Safe to narrow to Int because the difference is at most the clamped 65536.
            val bytesToRead = (endPos - pos).toInt()
            val outBuffer = ByteArray(bytesToRead)
            val stream = content.createInputStream()

            stream.use { input ->
                if (pos > 0) {
                    input.skipFullBytes(pos)
                }
                var totalRead = 0
                while (totalRead < bytesToRead) {
                    val n = input.read(outBuffer, totalRead, bytesToRead - totalRead)
                    if (n <= 0) break
                    totalRead += n
                }
                // A stream that ends early yields a shorter array rather than a buffer padded with
                // zeros.
                return if (totalRead == bytesToRead) {
                    outBuffer
                } else {
                    outBuffer.copyOf(totalRead)
                }
            }
        }

        // Paths that resolveFile rejects by throwing are reported as not found.
        val safeFile = try {
            portalDir.resolveFile(normalizedRequestPath)
        } catch (_: Exception) {
            return null
        }

        if (safeFile.exists() && isPortalFileAllowed(safeFile)) {
            val length = safeFile.length()
            if (pos >= length) return ByteArray(0)

            val endPos = minOf(pos + safeMaxLength, length)
            val bytesToRead = (endPos - pos).toInt()
            val outBuffer = ByteArray(bytesToRead)

            // Random access lets the read seek straight to pos instead of reading past the earlier
            // bytes.
            RandomAccessFile(safeFile, "r").use { raf ->
                raf.seek(pos)
                var totalRead = 0
                while (totalRead < bytesToRead) {
                    val n = raf.read(outBuffer, totalRead, bytesToRead - totalRead)
                    if (n <= 0) break
                    totalRead += n
                }
                return if (totalRead == bytesToRead) outBuffer else outBuffer.copyOf(totalRead)
            }
        }

        // Serve the generated default page only while the portal folder holds no visible files
        val anyFile = portalDir.walkTopDown()
            .onEnter { dir -> dir == portalDir || !dir.name.startsWith(".") }
            .any { it.isFile && !it.name.startsWith(".") }

        // An empty request path counts as index.html here; pos.toInt() cannot overflow because pos
        // has already been checked against the Int-sized array length.
        if (!anyFile && (normalizedRequestPath.equals("index.html", ignoreCase = true) || normalizedRequestPath.isEmpty())) {
            val defaultHtml = generateDefaultPortalHtml()
            if (pos >= defaultHtml.size) return ByteArray(0)
            val end = minOf(defaultHtml.size, pos.toInt() + safeMaxLength)
            return defaultHtml.copyOfRange(pos.toInt(), end)
        }

        return null
    }

    fun createPortalPack(node: TCPNode? = null): TCPPack {
        // Without a node the pack reads the local portal directly.
        if (node == null) {
            return TCPPack(object : TCPPackClient {
                override fun listContent(): List<ContentMeta> {
                    return getLocalPortalMetaList()
                }

                override fun readChunk(path: String, pos: Long, maxLength: Int): ByteArray {
                    return readLocalPortalChunk(path, pos, maxLength) ?: byteArrayOf()
                }
            })
        }

        // Remote variant: each call waits for the peer to finish authenticating, then sends a
        // priority request and blocks for up to 15 seconds on the tracker, with an empty result as
        // the default value.
        return TCPPack(object : TCPPackClient {
            override fun listContent(): List<ContentMeta> {
                if (!p2p.waitUntilNodeAuthenticated(node)) return emptyList()
                return requestTracker.request(
                    node = node,
                    timeoutMs = 15000L,
                    default = emptyList<ContentMeta>(),
                    onError = { e -> p2p.logNodeError(node, "Portal listContent timed out or failed: ${e.message}") },
                ) { requestId ->
                    node.sendPriority(PortalListRequestMessage(requestId).serialize())
                }
            }

            override fun readChunk(path: String, pos: Long, maxLength: Int): ByteArray {
                if (!p2p.waitUntilNodeAuthenticated(node)) return byteArrayOf()
                return requestTracker.request<ByteArray>(
                    node = node,
                    timeoutMs = 15000L,
                    default = byteArrayOf(),
                    onError = { e -> p2p.logNodeError(node, "Portal readChunk ($path @ $pos) timed out or failed: ${e.message}") }
                ) { requestId ->
                    node.sendPriority(
                        PortalChunkRequestMessage(
                            requestId,
                            path,
                            pos,
                            maxLength.coerceIn(1, 65536)
                        ).serialize()
                    )
                }
            }
        })
    }

    /**
     * The request head is parsed on the calling thread; listing and sending are moved onto the
     * content sender, and failures there are only logged, so the requester gets nothing back and
     * relies on its own timeout.
     */
    fun handleListRequest(node: TCPNode, rawHead: ByteArray) {
        val request = PortalListRequestMessage.read(rawHead.toDataInputStream())
        
        p2p.runOnContentSender {
            try {
                val metaList = getLocalPortalMetaList()
                node.send(
                    PortalListResponseMessage(request.requestId).serialize(),
                    ListWritable(metaList).serialize()
                )
                debug("Served PortalListResponse (${metaList.size} items) to ${node.remoteAddress}")
            } catch (e: Exception) {
                p2p.logNodeError(node, "Error serving PortalListRequest: ${e.message}")
            }
        }
    }

    /**
     * A missing body file and an unreadable body both complete the request with an empty list, so
     * the waiting caller cannot tell them apart from an empty portal.
     */
    fun handleListResponse(node: TCPNode, rawHead: ByteArray, bodyFile: File?) {
        val response = PortalListResponseMessage.read(rawHead.toDataInputStream())
        
        val metaList = if (bodyFile != null && bodyFile.exists()) {
            try {
                bodyFile.toDataInputStream().use { dIn ->
                    ListWritable.read(dIn, ContentMeta::read).list
                }
            } catch (e: Exception) {
                p2p.logNodeError(node, "Failed to read PortalListResponse body: ${e.message}")
                emptyList()
            }
        } else {
            emptyList()
        }

        requestTracker.complete(response.requestId, metaList)
    }

    fun handleChunkRequest(node: TCPNode, rawHead: ByteArray) {
        val request = PortalChunkRequestMessage.read(rawHead.toDataInputStream())
        
        p2p.runOnContentSender {
            try {
                val chunkBytes = readLocalPortalChunk(request.path, request.pos, request.maxLength)
                
                // Status 0: data (possibly empty), 1: not found, 2: error
                if (chunkBytes != null) {
                    // Non-empty data goes out with a body through send; an empty result (end of
                    // data) is a head-only message sent with priority.
                    if (chunkBytes.isNotEmpty()) {
                        node.send(PortalChunkResponseMessage(request.requestId, PortalChunkResponseMessage.STATUS_OK).serialize(), chunkBytes)
                    } else {
                        node.sendPriority(PortalChunkResponseMessage(request.requestId, PortalChunkResponseMessage.STATUS_OK).serialize())
                    }
                } else {
                    node.sendPriority(PortalChunkResponseMessage(request.requestId, PortalChunkResponseMessage.STATUS_NOT_FOUND).serialize())
                }
            } catch (e: Exception) {
                p2p.logNodeError(node, "Error serving PortalChunkRequest (${request.path} @ ${request.pos}): ${e.message}")
                // Failing to send the error status is swallowed, because the peer's timeout
                // already covers that case.
                try {
                    node.sendPriority(PortalChunkResponseMessage(request.requestId, PortalChunkResponseMessage.STATUS_ERROR).serialize())
                } catch (ignored: Exception) {}
            }
        }
    }

    /**
     * Only an OK status with a body produces bytes; not-found, error and a failed body read all
     * complete with an empty array, the same value that means end of data.
     */
    fun handleChunkResponse(rawHead: ByteArray, bodyFile: File?) {
        val response = PortalChunkResponseMessage.read(rawHead.toDataInputStream())
        
        val chunkBytes = if (response.status == PortalChunkResponseMessage.STATUS_OK && bodyFile != null && bodyFile.exists()) {
            try {
                bodyFile.readBytes()
            } catch (e: Exception) {
                byteArrayOf()
            }
        } else {
            byteArrayOf()
        }

        requestTracker.complete(response.requestId, chunkBytes)
    }
}
