/*
 * Stub: NanoHTTPD 3.0's generic factory. 2.3.1 has no such type; a server hands a factory of temp
 * file managers to 2.3.1 as its TempFileManagerFactory.
 */
package org.nanohttpd.util

interface IFactory<T> {
    fun create(): T
}
