/*
 * Content for one entry of an open ZipFile. It turns backslashes in the entry name into forward
 * slashes, drops a leading slash, and streams the data from the archive on demand.
 */
package r3.content

import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import r3.io.getExtension
import r3.util.humanReadableSize

class ZipEntryContent(
        val zipFile: ZipFile,
        val entry: ZipEntry,
        override val path: String = entry.name.replace('\\', '/').removePrefix("/")
): Content {
    override val ext: String = path.getExtension()
    /**
     * ZipEntry.size is -1 when the archive does not record the size.
     */
    override val length: Long = entry.size
    // Prefer the entry's modification time, fall back to its DOS time; non-positive values count as missing
    override val lastModified = entry.lastModifiedTime?.toMillis()?.takeIf { it > 0L } ?: entry.time.takeIf { it > 0L } ?: 0L

    override fun createInputStream(): InputStream = zipFile.getInputStream(entry)
    override fun toString() = "$path $ext ${humanReadableSize(length)}"
}
