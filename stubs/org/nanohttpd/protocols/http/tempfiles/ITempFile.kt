/*
 * Stub: NanoHTTPD 3.0's temp file name, handed on to NanoHTTPD 2.3.1's TempFile
 * (delete, getName, open).
 */
package org.nanohttpd.protocols.http.tempfiles

typealias ITempFile = fi.iki.elonen.NanoHTTPD.TempFile
