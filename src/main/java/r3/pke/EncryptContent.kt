/*
 * Adds path, ext and lastModified to EncryptSource as Content; the ContentMeta constructor maps
 * name, type and created onto them.
 */
package r3.pke

import r3.content.Content
import r3.content.ContentMeta
import r3.source.Source

class EncryptContent(
    pass: Password256, source: Source, override val path: String, override val ext: String, override val lastModified: Long
) : EncryptSource(pass, source), Content {

    constructor(pass: Password256, source: Source, meta: ContentMeta) : this(pass, source, meta.name, meta.type, meta.created)
}
