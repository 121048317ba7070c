/*
 * Presents every regular file anywhere under a directory as Content, passing the directory's
 * consistentPath alongside each file; a missing directory yields an empty iterator.
 */
package r3.pack

import java.io.File

import r3.content.Content
import r3.content.FileContent
import r3.io.consistentPath

class DirPack(
    val dir:File
):Pack{
    override fun iterator(): Iterator<Content> {
        val list= mutableListOf<Content>()
        if(dir.exists()) {
            dir.walk().filter { it.isFile }.forEach {
                list.add(FileContent(it, dir.consistentPath()))
            }
        }
        return list.iterator()
    }

}
