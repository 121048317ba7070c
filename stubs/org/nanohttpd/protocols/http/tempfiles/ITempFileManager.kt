/*
 * Stub: NanoHTTPD 3.0's temp file manager name, handed on to NanoHTTPD 2.3.1's TempFileManager
 * (clear, createTempFile), which 2.3.1 uses for request bodies and uploads.
 */
package org.nanohttpd.protocols.http.tempfiles

typealias ITempFileManager = fi.iki.elonen.NanoHTTPD.TempFileManager
