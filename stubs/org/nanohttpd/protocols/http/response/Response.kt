/*
 * Stub: NanoHTTPD 3.0's Response with its static factories, as a subclass of NanoHTTPD 2.3.1's
 * response, so 2.3.1 sends it as it is (headers, fixed length or chunked body).
 */
package org.nanohttpd.protocols.http.response

import java.io.ByteArrayInputStream
import java.io.InputStream

import fi.iki.elonen.NanoHTTPD

class Response(status: NanoHTTPD.Response.IStatus, mimeType: String?, data: InputStream?, totalBytes: Long) :
    NanoHTTPD.Response(status, mimeType, data, totalBytes) {

    companion object {
        @JvmStatic
        fun newFixedLengthResponse(status: NanoHTTPD.Response.IStatus, mimeType: String?, data: InputStream, totalBytes: Long) =
            Response(status, mimeType, data, totalBytes)

        @JvmStatic
        fun newFixedLengthResponse(status: NanoHTTPD.Response.IStatus, mimeType: String?, data: ByteArray) =
            Response(status, mimeType, ByteArrayInputStream(data), data.size.toLong())

        /** The text goes out as UTF-8. */
        @JvmStatic
        fun newFixedLengthResponse(status: NanoHTTPD.Response.IStatus, mimeType: String?, txt: String) =
            newFixedLengthResponse(status, mimeType, txt.toByteArray(Charsets.UTF_8))

        /** A negative length makes 2.3.1 send the body chunked. */
        @JvmStatic
        fun newChunkedResponse(status: NanoHTTPD.Response.IStatus, mimeType: String?, data: InputStream) =
            Response(status, mimeType, data, -1)
    }
}
