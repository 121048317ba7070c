/*
 * Serves classpath resources. The request URI is first checked so that its ".." segments never
 * climb above the starting level. It is then appended to base, loaded through classLoader and
 * returned whole with a type from MimeMap. Returning null lets another IRouter handle the request.
 */
package r3.http

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import org.nanohttpd.protocols.http.response.Status
import r3.io.readAll

class ResourceRouter(val classLoader: ClassLoader, val base: String) : IRouter {
    override fun findRoute(session: IHTTPSession): Response? {
        if(!staysInsideBase(session.uri)) return null
        val resourcePath = base + session.uri
        val stream = classLoader.getResourceAsStream(resourcePath)
        if(stream != null) {
            val data = stream.readAll() ?: return null
            return Response.newFixedLengthResponse(
                Status.OK,
                MimeMap.getMimeType(resourcePath),
                data
            )
        }
        return null
    }

    /**
     * Counts depth over segments split on both '/' and '\\'. For example, "/a/../../x" drops to -1
     * at the second ".." and is rejected, while "/a/../x" passes.
     */
    private fun staysInsideBase(uri: String): Boolean {
        var depth = 0
        for(segment in uri.split('/', '\\')) {
            when(segment) {
                "", "." -> {}
                ".." -> if(--depth < 0) return false
                else -> depth++
            }
        }
        return true
    }
}
