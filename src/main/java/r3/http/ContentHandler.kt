/*
 * One link of a server's handler chain. handle gets the request header (path, method, host,
 * origin, query, headers) and the uploaded body, if any, and returns the Content to send, or null
 * to leave the request to the next handler; it may throw an HttpException. onResponse sees every
 * response the server sends, whichever handler produced it.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Response

import r3.content.Content
import r3.org.json.JSONObject

fun interface ContentHandler {
    fun handle(header: JSONObject, content: Content?): Content?

    fun onResponse(header: JSONObject, response: Response) {
    }
}
