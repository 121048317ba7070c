/*
 * The HTTP server that runs a chain of ContentHandlers and IRouters on NanoHTTPD 2.3.1, which it
 * holds rather than extends (inside a 2.3.1 subclass the name Response would mean 2.3.1's own).
 * Each request becomes a header JSONObject: path, method, host, origin, query (the parameters,
 * first value each, form fields of a POST included) and headers (lowercase names). A POST or PUT
 * body is parsed first and handed on as the content: the first uploaded file as a FileContent
 * named by its upload file name (alive only during the request), or a plain POST body as text.
 * The handlers are asked in order, then the routers; a Content is sent with its MIME type, an
 * HttpException with its status and headers, any other error as 500 and no answer as 404. Every
 * handler's onResponse sees the response before it goes out.
 */
package r3.http

import java.io.File

import fi.iki.elonen.NanoHTTPD
import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager
import org.nanohttpd.util.IFactory

import r3.content.BinaryContent
import r3.content.Content
import r3.content.FileContent
import r3.content.getMimeType
import r3.io.getExtension
import r3.io.log
import r3.org.json.JSONObject

class ContentServer(
    val handlers: List<ContentHandler>,
    val routers: List<IRouter> = emptyList(),
    hostname: String = "127.0.0.1",
    port: Int = 0,
    tempFileManagerFactory: IFactory<ITempFileManager>? = null
) {
    private val server = object : NanoHTTPD(hostname, port) {
        override fun serve(session: IHTTPSession): NanoHTTPD.Response = this@ContentServer.serve(session)
    }

    init {
        // Request bodies and uploads go to the factory's temp files; 2.3.1 clears them after each request
        if (tempFileManagerFactory != null) server.setTempFileManagerFactory { tempFileManagerFactory.create() }
    }

    /** The bound port, useful when 0 was asked for; -1 before start. */
    val listeningPort get() = server.listeningPort

    fun start() = server.start()

    fun stop() = server.stop()

    private fun serve(session: IHTTPSession): Response {
        var header = JSONObject().put("path", session.uri)
        val response = try {
            val content = readBody(session)
            header = createHeader(session)
            handlers.firstNotNullOfOrNull { it.handle(header, content) }?.let { createResponse(it) }
                ?: routers.firstNotNullOfOrNull { it.findRoute(session) }
                ?: throw NotFoundException()
        } catch (e: HttpException) {
            Response.newFixedLengthResponse(e.status, "text/plain", e.message ?: "").apply {
                e.headers.forEach { (name, value) -> addHeader(name, value) }
            }
        } catch (e: Exception) {
            log("HTTP error on ${session.uri}", e)
            Response.newFixedLengthResponse(Status.INTERNAL_ERROR, "text/plain", "Internal Server Error")
        }
        handlers.forEach { it.onResponse(header, response) }
        return response
    }

    private fun createHeader(session: IHTTPSession): JSONObject {
        val query = JSONObject()
        session.parameters.forEach { (name, values) -> query.put(name, values.firstOrNull() ?: "") }
        return JSONObject()
            .put("path", session.uri)
            .put("method", session.method.name)
            .put("host", session.headers["host"] ?: "")
            .put("origin", session.headers["origin"] ?: "")
            .put("query", query)
            .put("headers", JSONObject(session.headers))
    }

    private fun readBody(session: IHTTPSession): Content? {
        if (session.method != NanoHTTPD.Method.POST && session.method != NanoHTTPD.Method.PUT) return null
        val files = HashMap<String, String>()
        session.parseBody(files)
        val (name, value) = files.entries.firstOrNull() ?: return null
        if (name == "postData") return BinaryContent(value.toByteArray(), name, "txt")
        val fileName = session.parameters[name]?.firstOrNull() ?: name
        return FileContent(File(value), path = fileName, ext = fileName.getExtension().lowercase())
    }

    private fun createResponse(content: Content): Response {
        val data = content.createInputStream()
        return if (content.length >= 0) Response.newFixedLengthResponse(Status.OK, content.getMimeType(), data, content.length)
            else Response.newChunkedResponse(Status.OK, content.getMimeType(), data)
    }
}
