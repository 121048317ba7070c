/*
 * Byte sources and sinks: a Source opens a new InputStream on every call and may know its length
 * (-1 when unknown); a Sink opens an OutputStream. File and in-memory forms, and copying.
 */
package r3.source

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

interface Source {
    val length: Long
    fun createInputStream(): InputStream
}

interface Sink {
    fun createOutputStream(): OutputStream
}

open class FileSource(val file: File) : Source {
    override val length: Long
        get() = file.length()

    override fun createInputStream(): InputStream = FileInputStream(file)
}

open class BinarySource(val arr: ByteArray) : Source {
    override val length: Long
        get() = arr.size.toLong()

    override fun createInputStream(): InputStream = ByteArrayInputStream(arr)
}

class FileSink(val file: File, val append: Boolean = false) : Sink {
    override fun createOutputStream(): OutputStream = FileOutputStream(file, append)
}

fun File.createSink(): Sink = FileSink(this)

/** Copies every byte of this source to [out]; closes its own input, never [out]. */
fun Source.copyTo(out: OutputStream): Long = createInputStream().use { it.copyTo(out) }
