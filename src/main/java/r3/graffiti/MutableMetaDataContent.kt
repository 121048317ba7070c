/*
 * Wraps another Content so path, ext and lastModified can be reassigned, while the stream, length
 * and mimeType always come from the wrapped object.
 */
package r3.graffiti

import java.io.InputStream

import r3.content.Content

/**
 * Mutable wrapper around meta data (path, ext, lastModified)
 * with delegation of the content stream, length and mimeType.
 */
class MutableMetaDataContent(
    private val inner: Content,
    override var path: String = inner.path,
    override var ext: String = inner.ext,
    override var lastModified: Long = inner.lastModified
) : Content {

    override fun createInputStream(): InputStream {
        return inner.createInputStream()
    }

    override val length: Long
        get() = inner.length
    override val mimeType: String?
        get() = inner.mimeType

}
