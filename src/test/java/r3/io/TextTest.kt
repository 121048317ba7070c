/*
 * Checks two r3.io text helpers against fixed inputs: QuotedPrintableInputStream and the
 * natural-order comparators. For quoted-printable, bytes go in and come out through ISO-8859-1, so
 * each byte maps to one char and an escape such as =E9 appears as é.
 */
package r3.io

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class TextTest {
    private fun qp(s: String) =
        String(QuotedPrintableInputStream(s.toByteArray(Charsets.ISO_8859_1).inputStream()).readBytes(), Charsets.ISO_8859_1)

    @Test
    fun quotedPrintableDecodesEscapesAndSoftBreaks() {
        assertEquals("a=b\u00e9cd e", qp("a=3Db=E9=\r\nc=\nd e"))
        // A lone =\r counts as a soft break even with no \n after it, so X is kept, and after =\r
        // the next = still starts an escape.
        assertEquals("AXY", qp("A=\rXY"))
        assertEquals("AZ", qp("A=\r=5A"))
        // malformed or cut-off escapes come out as written
        assertEquals("=G1 x=4", qp("=G1 x=4"))
        assertEquals("end=", qp("end="))
        // Unlike =\r before more input, a =\r with nothing after it is kept as written.
        assertEquals("end=\r", qp("end=\r"))
    }

    @Test
    fun naturalOrderComparesDigitRunsByValue() {
        val names = listOf("file10.txt", "file2.txt", "file007.txt", "file7.txt", "file", "a100b2", "a100b10")
        assertEquals(listOf("a100b2", "a100b10", "file", "file2.txt", "file007.txt", "file7.txt", "file10.txt"),
            names.sortedWith(NaturalStringComparator()))
        assertEquals(listOf(File("/d/x9"), File("/d/x10")), listOf(File("/d/x10"), File("/d/x9")).sortedWith(NaturalFileComparator()))
        assertEquals(listOf("", "1", "a"), listOf("a", "", "1").sortedWith(NaturalStringComparator()))
    }
}
