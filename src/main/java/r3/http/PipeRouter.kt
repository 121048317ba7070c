/*
 * Asks each router in list order and returns the first non-null Response, skipping the rest. An
 * empty list yields null, and an IOException propagates.
 */
package r3.http

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response
import java.io.IOException

class PipeRouter(val routers: List<IRouter>) : IRouter {

    @Throws(IOException::class)
    override fun findRoute(session: IHTTPSession): Response? {
        for (router in routers) {
            val response = router.findRoute(session)
            if (response != null) {
                return response
            }
        }
        return null
    }
}
