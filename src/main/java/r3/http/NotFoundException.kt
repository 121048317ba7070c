/*
 * Signals a 404 Not Found as an HttpException, with a default message and no extra headers.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

class NotFoundException(
    message: String = "Not Found",
    headers: Map<String, String> = emptyMap()
) : HttpException(
    status = Status.NOT_FOUND,
    message = message,
    headers = headers
)
