/*
 * File-backed Content whose path is the file's consistent path with the root prefix removed; the
 * root defaults to the parent directory.
 */
package r3.content

import java.io.File

import r3.io.consistentPath
import r3.io.log
import r3.source.FileSource
import r3.util.dateTime
import r3.util.humanReadableSize

class FileContent(
        file: File,
        private val root: String = file.absoluteFile.parentFile?.consistentPath() ?: "",
        override val path: String = file.consistentPath().removePrefix(root),
        override val ext: String = file.extension.lowercase(),
        override val lastModified: Long = file.lastModified()
):FileSource(file), Content {
    fun delete() {
        if (file.exists()) {
            // A failed delete is only logged, so callers get no signal.
            if (!file.delete()) {
                log("Was unable to delete file: ${file}")
            }
        }
    }

    override fun toString(): String {
        return "$path $ext ${humanReadableSize(length)} created:${dateTime(lastModified)}"
    }
}
