/*
 * Client of GraffitiService's loopback API. Each call copies what it sends out of the content
 * resolver into the cache folder, posts it with the auth token (files as a multipart upload named
 * by the item, text as a UTF-8 body) and throws when the answer is not 200, with the error the
 * answer gives as the message. On success it shows the sent or imported toast on the main thread.
 */
package r3.graffiti

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import r3.content.FileContent
import r3.io.getExtension
import r3.key.Key256
import r3.org.json.JSONObject
import r3.pack.BinaryPack
import r3.source.FileSink

object SharedFileManager {

    suspend fun importSharedPmsgApi(context: Context, port: Int, authToken: String, item: SharedItem) {
        val answer = withCopies(context, listOf(item)) { files ->
            JSONObject(upload(port, authToken, GraffitiService.IMPORT_PATH, item.name, files[0]))
        }
        withContext(Dispatchers.Main) {
            showImportedToast(context, answer.getInt("imported"), answer.getInt("skipped"))
        }
    }

    suspend fun sendSharedFileApi(context: Context, port: Int, authToken: String, item: SharedItem) {
        withCopies(context, listOf(item)) { files ->
            upload(port, authToken, GraffitiService.SEND_FILE_PATH, item.name, files[0])
        }
        withContext(Dispatchers.Main) { showSentToast(context, item) }
    }

    /** Packs the items as one BinaryPack, each entry named by its item, and sends the pack. */
    suspend fun sendSharedPackApi(context: Context, port: Int, authToken: String, items: List<SharedItem>) {
        val packItem = SharedItem("${items.size} files", null, null)
        withCopies(context, items) { files ->
            val pack = File(files[0].parentFile, "shared.pack")
            BinaryPack.create(items.indices.map { FileContent(files[it], path = items[it].name) }, FileSink(pack))
            upload(port, authToken, GraffitiService.SEND_PACK_PATH, pack.name, pack)
        }
        withContext(Dispatchers.Main) { showSentToast(context, packItem) }
    }

    suspend fun sendSharedTextApi(context: Context, port: Int, authToken: String, text: String) {
        val bytes = text.toByteArray()
        post(port, authToken, GraffitiService.SEND_TEXT_PATH, "text/plain; charset=UTF-8", bytes.size.toLong()) {
            it.write(bytes)
        }
        withContext(Dispatchers.Main) { showSentToast(context, SharedItem("text", null, text)) }
    }

    /** Copies each item's stream to a file of its own in a fresh cache folder, deleted afterwards. */
    private fun <T> withCopies(context: Context, items: List<SharedItem>, block: (List<File>) -> T): T {
        val dir = File(context.cacheDir, "shared_" + Key256.randomKey())
        try {
            val files = items.mapIndexed { i, item ->
                val file = File(dir, "$i.${item.name.getExtension()}")
                dir.mkdirs()
                val input = context.contentResolver.openInputStream(item.uri!!)
                    ?: throw IOException("Cannot open ${item.uri}")
                input.use { inp -> file.outputStream().use { inp.copyTo(it) } }
                file
            }
            return block(files)
        } finally {
            dir.deleteRecursively()
        }
    }

    private fun upload(port: Int, authToken: String, path: String, name: String, file: File): String {
        val boundary = "----graffiti" + Key256.randomKey().toString().filter { it.isLetterOrDigit() }
        val head = ("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" +
            name.replace("\"", "%22").replace("\r", "").replace("\n", "") +
            "\"\r\nContent-Type: application/octet-stream\r\n\r\n").toByteArray()
        val tail = "\r\n--$boundary--\r\n".toByteArray()
        return post(port, authToken, path, "multipart/form-data; charset=UTF-8; boundary=$boundary",
            head.size + file.length() + tail.size) { out ->
            out.write(head)
            file.inputStream().use { it.copyTo(out) }
            out.write(tail)
        }
    }

    private fun post(port: Int, authToken: String, path: String, contentType: String, length: Long, write: (OutputStream) -> Unit): String {
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            // NanoHTTPD 2.3.1 reads a body only by its Content-Length
            conn.setFixedLengthStreamingMode(length)
            conn.setRequestProperty("Content-Type", contentType)
            conn.setRequestProperty(GraffitiService.TOKEN_HEADER, authToken)
            conn.outputStream.use(write)
            val code = conn.responseCode
            val body = (if (code == 200) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            if (code != 200) {
                // A failed send answers JSON whose "error" tells why; other refusals answer text
                val error = try { JSONObject(body).optString("error") } catch (e: Exception) { body }
                throw IOException(error.ifBlank { "HTTP $code" })
            }
            return body
        } finally {
            conn.disconnect()
        }
    }
}
