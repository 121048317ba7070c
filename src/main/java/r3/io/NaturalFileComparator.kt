/*
 * Orders files by natural comparison of their absolute paths, so numbered path segments compare by
 * numeric value.
 */
package r3.io

import java.io.File
import java.util.Comparator

class NaturalFileComparator: Comparator<File> {
    val naturalStringComparator = NaturalStringComparator()
    override fun compare(fa: File, fb: File): Int = naturalStringComparator.compare(fa.absolutePath, fb.absolutePath)
}
