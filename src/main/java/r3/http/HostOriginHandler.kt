/*
 * Rejects a request whose Host or Origin header names a host outside allowedHosts by throwing
 * ForbiddenException. Host is checked before Origin, and a header that is absent or blank is not
 * checked. handle always returns null, so it never supplies content, and onResponse does nothing.
 */
package r3.http

import java.net.URI

import org.nanohttpd.protocols.http.response.Response

import r3.content.Content
import r3.org.json.JSONObject

class HostOriginHandler(
    val allowedHosts: Set<String> = setOf("localhost", "127.0.0.1", "::1")
) : ContentHandler {

    override fun handle(header: JSONObject, content: Content?): Content? {
        val host = header.optString("host", "").trim()
        if (host.isNotEmpty()) {
            // A bracketed IPv6 literal carries colons of its own, so only cut the port after the closing bracket
            val hostname = (if (host.startsWith("[")) host.substringBefore("]:").removeSuffix("]").removePrefix("[") else host.substringBefore(':'))
                .removeSurrounding("[", "]").lowercase()
            if (hostname !in allowedHosts) {
                throw ForbiddenException("Forbidden: Invalid Host header '$host'")
            }
        }

        val origin = header.optString("origin", "").trim()
        if (origin.isNotEmpty()) {
            val originHost = try {
                // A malformed origin throws, and an origin such as "null" parses to a URI with no
                // host; both cases become null and are rejected.
                URI(origin).host?.removeSurrounding("[", "]")?.lowercase()
            } catch (_: Exception) {
                null
            }
            if (originHost == null || originHost !in allowedHosts) {
                throw ForbiddenException("Forbidden: Invalid Origin header '$origin'")
            }
        }

        return null
    }

    override fun onResponse(header: JSONObject, response: Response) {
    }
}
