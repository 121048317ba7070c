/*
 * Stub: NanoHTTPD 3.0's response status enum, with only the statuses this program names. It is a
 * 2.3.1 IStatus, so 2.3.1 writes its code and text into the status line.
 */
package org.nanohttpd.protocols.http.response

import fi.iki.elonen.NanoHTTPD

enum class Status(private val code: Int, private val text: String) : NanoHTTPD.Response.IStatus {
    OK(200, "OK"),
    UNAUTHORIZED(401, "Unauthorized"),
    FORBIDDEN(403, "Forbidden"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_ERROR(500, "Internal Server Error");

    override fun getDescription() = "$code $text"
    override fun getRequestStatus() = code
}
