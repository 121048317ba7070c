/*
 * Signals a 403 Forbidden as an HttpException, with a default message and no extra headers.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

class ForbiddenException(
    message: String = "Forbidden",
    headers: Map<String, String> = emptyMap()
) : HttpException(Status.FORBIDDEN, message, headers)
