/*
 * A runtime error that carries an HTTP status, a message and optional headers, which are empty by
 * default.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

open class HttpException(
    val status: Status,
    message: String,
    val headers: Map<String, String> = emptyMap()
) : RuntimeException(message)
