/*
 * Stub: NanoHTTPD 3.0's request session name, handed on to NanoHTTPD 2.3.1's session
 * (org.nanohttpd:nanohttpd:2.3.1, package fi.iki.elonen), which carries the members the callers use
 * (uri, method, headers, parameters, parseBody).
 */
package org.nanohttpd.protocols.http

typealias IHTTPSession = fi.iki.elonen.NanoHTTPD.IHTTPSession
