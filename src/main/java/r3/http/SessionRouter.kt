/*
 * Keeps a string map in memory, shared by every request. It is reached through the URIs path+"get"
 * and path+"set", and any other suffix returns null.
 */
package r3.http

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status

class SessionRouter(val path: String): IRouter {
    // Requests run on the server's threads, so the map must take concurrent gets and sets
    val map = java.util.concurrent.ConcurrentHashMap<String, String>()

    override fun findRoute(session: IHTTPSession): Response? {
        if(!session.uri.startsWith(path)) return null
        when(session.uri.substring(path.length)) {
            "get" -> {
                // Uses the first key that the parameters map yields. With no parameters it answers
                // NOT_FOUND, and an unknown key answers with an empty body.
                val key = session.parameters.keys.firstOrNull() ?: return Response.newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "No Key")
                return Response.newFixedLengthResponse(Status.OK, "text/plain", map[key] ?: "")

            }
            "set" -> {
                // A "set" request with no parameters still answers Ok but stores nothing. A key
                // with no value is stored as "".
                val key = session.parameters.keys.firstOrNull() ?: return Response.newFixedLengthResponse(Status.OK, "text/plain", "Ok")
                val value = session.parameters[key]?.firstOrNull() ?: ""
                map[key] = value
                return Response.newFixedLengthResponse(Status.OK, "text/plain", "Ok")
            }
        }
        return null
    }
}
