/*
 * Tests ContentServer and its handlers and routers over real sockets. start runs a server with the
 * given handlers, routers and optional temp file factory. request writes a raw HTTP/1.1 request on
 * loopback and parses the reply into status, headers and body. Each test starts its own server,
 * and stop in @After shuts the last one. Tests that start several servers call stop between them.
 */
package r3.http

import java.io.File
import java.net.Socket
import java.nio.file.Files

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.tempfiles.ITempFile
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager
import org.nanohttpd.util.IFactory

import r3.content.BinaryContent
import r3.content.Content
import r3.org.json.JSONArray
import r3.org.json.JSONObject
import r3.pack.RAMPack

class ContentServerTest {
    /**
     * Status code, headers keyed by lower-cased name, and the body decoded as UTF-8.
     */
    class Reply(val status: Int, val headers: Map<String, String>, val body: String)

    /**
     * Null before start; request reads the port from it.
     */
    private var server: ContentServer? = null

    @After
    fun stop() {
        server?.stop()
    }

    /**
     * server is assigned before start, so stop still runs if start throws.
     */
    private fun start(handlers: List<ContentHandler>, routers: List<IRouter> = emptyList(), factory: IFactory<ITempFileManager>? = null) =
        ContentServer(handlers, routers, tempFileManagerFactory = factory).also { server = it; it.start() }

    /** A raw HTTP/1.1 request on loopback, so Host and Origin can be set freely. */
    private fun request(path: String, headers: List<String> = listOf("Host: 127.0.0.1"), method: String = "GET", body: String = ""): Reply =
        Socket("127.0.0.1", server!!.listeningPort).use { s ->
            val bytes = body.toByteArray()
            // Content-Length is sent only with a body. Connection: close makes the server close
            // the socket, so readBytes returns the whole reply.
            val head = "$method $path HTTP/1.1\r\n" + headers.joinToString("") { "$it\r\n" } +
                (if (bytes.isNotEmpty()) "Content-Length: ${bytes.size}\r\n" else "") + "Connection: close\r\n\r\n"
            s.getOutputStream().write(head.toByteArray() + bytes)
            // Splits only at the first blank line, so CRLF pairs inside the body stay in it; the
            // status code is the second word of the status line.
            val (top, content) = s.getInputStream().readBytes().toString(Charsets.UTF_8).split("\r\n\r\n", limit = 2)
            val lines = top.split("\r\n")
            // If a header name repeats, associate keeps the last value.
            Reply(lines[0].split(" ")[1].toInt(), lines.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }, content)
        }

    /**
     * The type given to BinaryContent is the text after the last dot, for example mp3 for
     * clips/b.mp3.
     */
    private fun text(path: String, body: String) = BinaryContent(body.toByteArray(), path, path.substringAfterLast('.'))

    @Test
    fun packViewerServesViewerInfoEntriesWelcomeAndNotFound() {
        // The viewer page carries the CSP header and links the info and list paths; the root
        // instead serves the welcome page without CSP.
        start(PackViewer.createHandlers(RAMPack(text("a.txt", "hello"), text("clips/b.mp3", "ID3")), "My pack"))

        val viewer = request(PackViewer.VIEWER_PATH)
        assertEquals(200, viewer.status)
        assertEquals(PackViewer.CSP, viewer.headers["content-security-policy"])
        assertTrue(viewer.body.contains("/__pack_viewer_info__") && viewer.body.contains("/pack_list"))
        assertEquals("My pack", JSONObject(request(PackViewer.INFO_PATH).body).getString("name"))

        val list = JSONArray(request("/pack_list").body)
        // The list keeps the pack's order and gives each entry the MIME type shown.
        assertEquals(listOf("a.txt" to "text/plain;charset=utf-8", "clips/b.mp3" to "audio/mpeg"),
            (0 until list.length()).map { list.getJSONObject(it).let { e -> e.getString("path") to e.getString("mimeType") } })

        val entry = request("/clips/b.mp3")
        assertEquals("ID3", entry.body)
        assertEquals("audio/mpeg", entry.headers["content-type"])

        val root = request("/")
        assertTrue(root.body.contains("Welcome"))
        assertEquals(null, root.headers["content-security-policy"])
        assertEquals(404, request("/missing.txt").status)
    }

    @Test
    fun templatePackAndRootViewerFollowTheFlags() {
        val pack = RAMPack(text("a.txt", "pack"))
        val template = RAMPack(text("a.txt", "template"), text("style.css", "body{}"))

        // Without overrideTemplate, a path found in both packs comes from the pack and the
        // template fills the gaps. With it the template wins, yet pack_list still lists only the
        // pack's single entry.
        start(PackViewer.createHandlers(pack, templatePack = template))
        assertEquals("pack", request("/a.txt").body)
        assertEquals("body{}", request("/style.css").body)
        stop()

        start(PackViewer.createHandlers(pack, templatePack = template, overrideTemplate = true))
        assertEquals("template", request("/a.txt").body)
        assertEquals(1, JSONArray(request("/pack_list").body).length())
        stop()

        // serveViewerAtRoot puts the viewer page and its CSP at / in place of the welcome page.
        start(PackViewer.createHandlers(pack, serveViewerAtRoot = true))
        val root = request("/")
        assertEquals(PackViewer.CSP, root.headers["content-security-policy"])
        assertTrue(root.body.contains("/pack_list"))
    }

    @Test
    fun hostOriginHandlerFirstRefusesForeignHostOrOrigin() {
        // Loopback names and addresses pass with or without a port, with IPv6 in brackets and a
        // matching Origin. A foreign Host, a foreign Origin or the Origin null gets 403 before the
        // welcome handler is reached.
        start(listOf(HostOriginHandler(), HandlerFactory.createWelcomeHandler()))
        for (host in listOf("localhost", "localhost:8080", "127.0.0.1:80", "[::1]", "[::1]:8080")) {
            assertEquals(host, 200, request("/", listOf("Host: $host", "Origin: http://$host")).status)
        }
        assertEquals(403, request("/", listOf("Host: example.com")).status)
        assertEquals(403, request("/", listOf("Host: [::1]:8080", "Origin: http://example.com:8080")).status)
        assertEquals(403, request("/", listOf("Host: 127.0.0.1", "Origin: null")).status)
    }

    @Test
    fun routersAnswerAfterTheHandlers() {
        val resources = ResourceRouter(javaClass.classLoader!!, "playlist")
        // The last check shows that HostOriginHandler still refuses a foreign host for a path the
        // routers would answer.
        start(listOf(HostOriginHandler()), listOf(PipeRouter(listOf(SessionRouter("/session/"), resources))))

        // The session router keeps a value set by one request and returns it to a later one.
        assertEquals("Ok", request("/session/set?colour=blue").body)
        assertEquals("blue", request("/session/get?colour").body)
        val page = request("/index.html")
        assertEquals("text/html;charset=utf-8", page.headers["content-type"])
        assertTrue(page.body.contains("/pack_list"))
        // A path that climbs out of the resource folder gets 404.
        assertEquals(404, request("/../playlist/index.html").status)
        assertEquals(403, request("/session/get?colour", listOf("Host: example.com")).status)
    }

    @Test
    fun errorsMapToStatusesAndEveryHandlerSeesTheResponse() {
        // recorder returns null, so the next handler gets each request, and its onResponse logs
        // the path and status of every reply, errors included.
        val seen = mutableListOf<String>()
        val recorder = object : ContentHandler {
            override fun handle(header: JSONObject, content: Content?): Content? = null
            override fun onResponse(header: JSONObject, response: Response) {
                seen += "${header.getString("path")} ${response.status.requestStatus}"
            }
        }
        // UnauthorizedException becomes 401 with its headers, any other exception becomes 500, and
        // when every handler returns null the reply is 404.
        start(listOf(recorder, ContentHandler { header, _ ->
            when (header.getString("path")) {
                "/locked" -> throw UnauthorizedException(headers = mapOf("WWW-Authenticate" to "Bearer"))
                "/broken" -> throw IllegalStateException("broken")
                "/echo" -> text("q.json", header.getJSONObject("query").toString())
                else -> null
            }
        }))

        val locked = request("/locked")
        assertEquals(401, locked.status)
        assertEquals("Bearer", locked.headers["www-authenticate"])
        assertEquals(500, request("/broken").status)
        // The query string reaches the handler parsed into a JSON object under query.
        assertEquals("b", JSONObject(request("/echo?a=b").body).getString("a"))
        assertEquals(404, request("/other").status)
        // The order shows one onResponse call per request, each made with the final status.
        assertEquals(listOf("/locked 401", "/broken 500", "/echo 200", "/other 404"), seen)
    }

    @Test
    fun uploadReachesTheHandlerThroughTheTempFileFactory() {
        val dir = Files.createTempDirectory("uploads").toFile()
        // Writes uploads into dir, so the test can check that the body went through the factory's
        // file.
        val factory = object : IFactory<ITempFileManager> {
            override fun create() = object : ITempFileManager {
                override fun clear() {}
                override fun createTempFile(filename_hint: String?) = object : ITempFile {
                    val file = File.createTempFile("upload", null, dir)
                    override fun delete() { file.delete() }
                    override fun getName(): String = file.path
                    override fun open() = file.outputStream()
                }
            }
        }
        // Echoes the uploaded content back; content is null when the request has no body.
        start(listOf(ContentHandler { _, content -> content?.let { BinaryContent(it.createInputStream().readBytes(), "echo", "txt") } }), factory = factory)

        assertEquals("uploaded bytes", request("/upload", method = "PUT", body = "uploaded bytes").body)
        assertTrue(dir.listFiles()!!.any { it.readText() == "uploaded bytes" })
        dir.deleteRecursively()
    }

    @Test
    fun resolveFileStaysInsideTheFolder() {
        val parent = Files.createTempDirectory("portal").toFile()
        val root = File(parent, "root").apply { mkdirs() }
        // A path that goes up and back in resolves to the canonical file inside root.
        assertEquals(File(root, "a/b.txt").canonicalFile, root.resolveFile("a/../a/b.txt"))
        // Each path leaves root, including ../root2/x, whose folder name starts with root's name;
        // each must throw ForbiddenException.
        for (path in listOf("..", "../x", "a/../../x", "../root2/x")) {
            try {
                root.resolveFile(path)
                throw AssertionError("$path was resolved")
            } catch (_: ForbiddenException) {
            }
        }
        parent.deleteRecursively()
    }
}
