/*
 * Opens a zip archive when constructed and exposes its entries as content objects; each iterator
 * call walks the entries afresh over the same open ZipFile.
 */
package r3.io

import java.io.File
import java.util.zip.ZipFile
import r3.content.Content
import r3.content.ZipEntryContent

class ZipIterable(file: File): Iterable<Content> {
    val zipFile = ZipFile(file)
    override fun iterator(): Iterator<Content> = object : Iterator<Content> {
        val iter = zipFile.entries()
        override fun next(): Content = ZipEntryContent(zipFile, iter.nextElement())
        override fun hasNext(): Boolean = iter.hasMoreElements()
    }
}
