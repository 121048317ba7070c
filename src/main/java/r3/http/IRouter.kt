/*
 * Maps a NanoHTTPD session to a response and may throw IOException.
 */
package r3.http

import java.io.IOException

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

interface IRouter {
    @Throws(IOException::class)
    fun findRoute(session: IHTTPSession): Response?
}
