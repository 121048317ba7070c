/*
 * Round-trips ContentMeta and BinaryContent through their wire form and checks how MIME types map
 * to and from extensions. The first test writes the metadata, reads it back, then reads a body
 * placed after it and expects broken lengths to be rejected with IOException. The second checks
 * lookups by content, by path and by MIME type, including case, parameters and unknown values.
 */
package r3.content

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import r3.http.MimeMap
import r3.io.serialize
import r3.io.toDataInputStream

class ContentTest {
    @Test
    fun contentMetaAndBinaryContentReadBackWhatWasWritten() {
        val content = BinaryContent("héllo".toByteArray(), "dir/ä.txt", "txt", 1234L)
        val meta = content.meta
        // The length 6 counts the UTF-8 bytes of "héllo", where é takes two, not its five
        // characters.
        assertEquals(ContentMeta("dir/ä.txt", "txt", 6L, 1234L), meta)
        assertEquals(meta, ContentMeta.read(meta.serialize().toDataInputStream()))

        // The extra byte 9 after the body shows that read takes exactly length bytes and leaves
        // the rest.
        val back = BinaryContent.read((meta.serialize() + content.arr + 9).toDataInputStream())
        assertEquals(listOf("dir/ä.txt", "txt", 6L), listOf(back.path, back.ext, back.length))
        assertArrayEquals(content.arr, back.createInputStream().readBytes())

        for (bad in listOf(ContentMeta("a", "b", -1, 0), ContentMeta("a", "b", 10, 0))) {
            try {
                // a negative length, and a body shorter than its length
                BinaryContent.read((bad.serialize() + ByteArray(5)).toDataInputStream())
                fail("accepted $bad")
            } catch (_: IOException) {
            }
        }
    }

    @Test
    fun mimeTypesFollowTheExtension() {
        assertEquals("image/png", BinaryContent(ByteArray(0), "a.png", "png").getMimeType())
        assertEquals("application/octet-stream", BinaryContent(ByteArray(0), "a.xyz", "xyz").getMimeType())
        // Only the last segment's extension counts, ignoring case, so the dot in dir.d is not
        // taken.
        assertEquals("image/png", MimeMap.getMimeType("dir.d/Pic.PNG"))
        assertEquals("application/octet-stream", MimeMap.getMimeType("README"))
        // Parameters after ';' and letter case in the MIME type are ignored, and an unknown type
        // gives no extension.
        assertEquals("txt", MimeMap.getExtensionForMimeType("text/plain; charset=utf-8"))
        assertEquals("m4a", MimeMap.getExtensionForMimeType("audio/MP4"))
        assertEquals("", MimeMap.getExtensionForMimeType("x/unknown"))
    }
}
