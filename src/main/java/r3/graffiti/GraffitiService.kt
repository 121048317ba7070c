/*
 * Runs the peer-to-peer node in the app's files folder and a loopback HTTP API in front of it.
 * Both start off the main thread; once they are up, the companion publishes a fresh auth token and
 * then the API's port, and clears both again when the service is destroyed. Every request passes
 * HostOriginHandler, then the token check (UnauthorizedException without TOKEN_HEADER). The
 * endpoints send a text, one uploaded file or an uploaded pack as a message from the node's
 * identity to itself, and import a .pmsg export; CommandType and CommandStatus describe each send
 * in the JSON answer, a failed one with its error. Extras of the first start command may set the
 * node's TCP port and its discovery probe target (empty: no probe).
 */
package r3.graffiti

import android.app.Service
import android.content.Intent
import android.os.IBinder
import java.net.InetAddress
import org.nanohttpd.protocols.http.response.Status
import r3.content.Content
import r3.content.JsonContent
import r3.encryption.constantTimeEquals
import r3.http.ContentHandler
import r3.http.ContentServer
import r3.http.HostOriginHandler
import r3.http.HttpException
import r3.http.UnauthorizedException
import r3.io.log
import r3.key.Key256
import r3.org.json.JSONObject
import r3.pke.EncryptedMetaKey
import r3.pke.Identity
import r3.source.FileSource
import r3.thread.pthread

class GraffitiService : Service() {
    companion object {
        const val TOKEN_HEADER = "X-Auth-Token"
        const val SEND_TEXT_PATH = "/api/send_text"
        const val SEND_FILE_PATH = "/api/send_file"
        const val SEND_PACK_PATH = "/api/send_pack"
        const val IMPORT_PATH = "/api/import"
        const val EXTRA_NODE_PORT = "r3.graffiti.NODE_PORT"
        const val EXTRA_PROBE_TARGET = "r3.graffiti.PROBE_TARGET"
        const val DEFAULT_PROBE_TARGET = "255.255.255.255"

        @Volatile
        var port: Int = 0
        @Volatile
        var authToken: String? = null
    }

    private var node: GraffitiP2P? = null
    private var server: ContentServer? = null
    private var started = false
    private var destroyed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (!started) {
            started = true
            val nodePort = intent?.getIntExtra(EXTRA_NODE_PORT, GraffitiP2P.DEFAULT_PORT) ?: GraffitiP2P.DEFAULT_PORT
            val probeTarget = intent?.getStringExtra(EXTRA_PROBE_TARGET) ?: DEFAULT_PROBE_TARGET
            pthread("GraffitiService") {
                try {
                    start(nodePort, probeTarget)
                } catch (e: Exception) {
                    log("GraffitiService failed to start", e)
                }
            }
        }
        return START_STICKY
    }

    private fun start(nodePort: Int, probeTarget: String) {
        val node = GraffitiP2P(filesDir, port = nodePort,
            probeTarget = if (probeTarget.isEmpty()) null else InetAddress.getByName(probeTarget)).start()
        // The node's own identity, made on the first start, is the author and the recipient
        val me = node.listIdentities().firstOrNull() ?: node.addIdentity()
        val token = Key256.randomKey().toString()
        val server = ContentServer(listOf(HostOriginHandler(), createApiHandler(node, me, token)),
            tempFileManagerFactory = CustomTempFileManagerFactory(node.tmpDir))
        synchronized(this) {
            if (destroyed) {
                node.close()
                return
            }
            this.node = node
            this.server = server
            server.start()
            authToken = token
            port = server.listeningPort
        }
        log("GraffitiService: node on port ${node.localPort}, API on 127.0.0.1:$port")
    }

    override fun onDestroy() {
        synchronized(this) {
            destroyed = true
            port = 0
            authToken = null
            server?.stop()
            node?.close()
        }
        super.onDestroy()
    }

    private fun createApiHandler(node: GraffitiP2P, me: Identity, token: String) = ContentHandler { header, content ->
        val given = header.optJSONObject("headers")?.optString(TOKEN_HEADER.lowercase(), "") ?: ""
        if (!constantTimeEquals(given, token)) throw UnauthorizedException()
        val path = header.optString("path")
        val type = when (path) {
            SEND_TEXT_PATH -> CommandType.SEND_TEXT
            SEND_FILE_PATH -> CommandType.SEND_FILE
            SEND_PACK_PATH -> CommandType.CREATE_PACK
            IMPORT_PATH -> null
            else -> return@ContentHandler null
        }
        val answer = JSONObject()
        type?.let { answer.put("type", it.name) }
        try {
            requireNotNull(content) { "Nothing was uploaded" }
            if (type == null) {
                val file = requireNotNull(content as? FileSource) { "Upload a .pmsg file" }.file
                val result = node.importPack(file)
                answer.put("imported", result.imported).put("skipped", result.skipped).put("peers", result.peers)
            } else {
                answer.put("key", send(node, me, type, content).toString())
            }
        } catch (e: Exception) {
            log("GraffitiService: $path failed", e)
            answer.put("status", CommandStatus.FAILED.name).put("error", e.message ?: e.toString())
            throw HttpException(Status.INTERNAL_ERROR, answer.toString())
        }
        JsonContent(answer.put("status", CommandStatus.COMPLETED.name))
    }

    /** Sends the content from the node's identity to itself. */
    private fun send(node: GraffitiP2P, me: Identity, type: CommandType, content: Content): EncryptedMetaKey =
        if (type == CommandType.SEND_TEXT) {
            node.sendText(me, me.asPeer(), content.createInputStream().use { it.readBytes().decodeToString() })
        } else {
            node.sendMessage(me, me.asPeer(), content, content.path, content.ext)
        }
}
