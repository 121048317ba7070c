/*
 * Adds path, extension and timestamp to Source; getMimeType looks up the extension only when
 * mimeType is null.
 */
package r3.content

import r3.http.MimeMap
import r3.source.Source

interface Content: Source {
    val path: String
    val ext: String
    val lastModified: Long
    val mimeType: String? get() = null
}

val Content.meta get() = ContentMeta(this)
fun Content.getMimeType() = mimeType ?: MimeMap.getMimeTypeExt(ext)
