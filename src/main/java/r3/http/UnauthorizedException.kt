/*
 * An HttpException fixed to UNAUTHORIZED, with a default message and no headers.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Status

class UnauthorizedException(message: String = "Unauthorized", headers: Map<String, String> = mapOf()) : HttpException(Status.UNAUTHORIZED, message, headers) {

}
