/*
 * Resolves a request path inside a folder. The result is canonical, so ".." segments and links are
 * followed first; a result outside the folder throws ForbiddenException.
 */
package r3.http

import java.io.File

fun File.resolveFile(path: String): File {
    val root = canonicalFile
    val file = File(root, path).canonicalFile
    if (file != root && !file.path.startsWith(root.path + File.separator)) {
        throw ForbiddenException("Forbidden: '$path' leaves the folder")
    }
    return file
}
