/*
 * Exercises the r3.pack formats. It converts legacy packs in place with the converter's main, and
 * it appends to and deletes from a BinaryPack. It opens an EncryptedPack with a password, and it
 * reads zip files, directory trees, in-memory lists and legacy bytes. Results are compared through
 * dump, which makes each entry one string of path, ext, time, length and text, so order and every
 * field matter. legacyBytes writes the legacy layout by hand, so no legacy writer is needed.
 */
package r3.pack

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import r3.content.BinaryContent
import r3.content.Content
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource

/**
 * ext is the text after the last dot; for a path with no dot, substringAfterLast returns the whole
 * path.
 */
private fun bc(path: String, text: String, time: Long = 1000L) =
    BinaryContent(text.toByteArray(), path, path.substringAfterLast('.'), time)

private fun Content.text() = createInputStream().use { String(it.readBytes()) }

/** path, ext, time and text of each entry, in order */
private fun Iterable<Content>.dump() = map { "${it.path}|${it.ext}|${it.lastModified}|${it.length}|${it.text()}" }

/** The legacy layout as LegacyBinaryPack reads it: int+path, int+ext, long length, long time, data. */
private fun legacyBytes(list: List<Content>): ByteArray = ByteArrayOutputStream().also { bos ->
    DataOutputStream(bos).use { dos ->
        for (c in list) {
            // Lengths are byte counts of the default UTF-8 encoding, so é in a path counts as two
            // bytes.
            val p = c.path.toByteArray(); val e = c.ext.toByteArray(); val d = c.createInputStream().readBytes()
            dos.writeInt(p.size); dos.write(p); dos.writeInt(e.size); dos.write(e)
            dos.writeLong(d.size.toLong()); dos.writeLong(c.lastModified); dos.write(d)
        }
    }
}.toByteArray()

class PackTest {
    // JUnit makes a new instance for each test, so each test gets its own temp directory and the
    // converter sees only its own files.
    private val dir: File = Files.createTempDirectory("packtest").toFile().also { it.deleteOnExit() }

    private val first = listOf(bc("a.txt", "alpha"), bc("dir/b.html", "<b>beta</b>", 2000L), bc("c.bin", ""))
    // delta repeated 1000 times gives 5000 bytes, and é makes a non-ASCII path.
    private val second = listOf(bc("d.txt", "delta".repeat(1000)), bc("e/é.txt", "epsilon"))

    @Test
    fun converterMainConvertsLegacyPacksInPlaceAndLeavesNewOnes() {
        File(dir, "one.pack").writeBytes(legacyBytes(first))
        // An upper-case extension, which the converter must still pick up.
        File(dir, "two.PACK").writeBytes(legacyBytes(second))
        val done = File(dir, "done.pack")
        BinaryPack.create(first, FileSink(done))
        // Kept to show that the converter leaves a new-format pack unchanged byte for byte.
        val doneBytes = done.readBytes()
        // Not a pack: it must be neither converted nor removed.
        File(dir, "notes.txt").writeText("not a pack")

        val out = ByteArrayOutputStream()
        val saved = System.out
        // main reports by printing, so System.out is swapped for a buffer, and finally restores it
        // even if main throws.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(dir.path))
        } finally {
            System.setOut(saved)
        }

        assertTrue(out.toString(), out.toString().contains("Already new format: done.pack"))
        assertArrayEquals(doneBytes, done.readBytes())
        for ((name, list) in listOf("one.pack" to first, "two.PACK" to second)) {
            val src = FileSource(File(dir, name))
            assertTrue(BinaryPack.isNewFormat(src))
            assertEquals(list.dump(), BinaryPack(src).dump())
        }
        // No extra or temporary files may remain beside the converted packs.
        assertEquals(setOf("one.pack", "two.PACK", "done.pack", "notes.txt"), dir.list()!!.toSet())
    }

    @Test
    fun binaryPackAppendsDeletesReopensAndRefusesDamagedIndex() {
        val f = File(dir, "p.pack")
        BinaryPack.create(first, FileSink(f))
        BinaryPack.append(second, FileSink(f, true))
        BinaryPack.delete(listOf("a.txt", "d.txt"), FileSink(f, true))
        BinaryPack.append(listOf(bc("a.txt", "again", 3000L)), FileSink(f, true))

        val pack = BinaryPack.open(FileSource(f))
        assertTrue(pack is BinaryPack)
        // a.txt and d.txt are gone from their old places. The re-added a.txt comes last with its
        // new text and time, so an append after a delete brings the path back.
        assertEquals((first.drop(1) + second.drop(1) + bc("a.txt", "again", 3000L)).dump(), pack.dump())

        // a flipped byte in the first segment's index fails its CRC: nothing of it is taken
        val damaged = f.readBytes().also { it[BinaryPack.HEADER_SIZE.toInt() + 3] = (it[BinaryPack.HEADER_SIZE.toInt() + 3] + 1).toByte() }
        // The whole pack reads as empty, not just the first segment, and opening does not throw.
        assertEquals(emptyList<String>(), BinaryPack(BinarySource(damaged)).dump())
    }

    @Test
    fun encryptedPackNeedsItsPassword() {
        val f = File(dir, "e.pack")
        EncryptedPack.create(first, "secret", FileSink(f), iterations = 100_000)
        // append gets only the password and no iteration count, so it must work from what the file
        // holds.
        EncryptedPack.append(second, "secret", f)

        EncryptedPack.open(FileSource(f), "secret").use { assertEquals((first + second).dump(), it.dump()) }
        try {
            // A password differing only in case must throw InvalidPackPasswordException instead of
            // yielding entries.
            EncryptedPack.open(FileSource(f), "Secret")
            fail("wrong password opened the pack")
        } catch (_: InvalidPackPasswordException) {
        }

        val plain = File(dir, "plain.pack").also { BinaryPack.create(first, FileSink(it)) }
        assertTrue(EncryptedPack.isEncryptedPack(FileSource(f)))
        assertFalse(EncryptedPack.isEncryptedPack(FileSource(plain)))
        // An encrypted pack must not pass as a new-format BinaryPack.
        assertFalse(BinaryPack.isNewFormat(FileSource(f)))
    }

    @Test
    fun zipDirRamAndLegacyPacksFindTheirEntries() {
        val zip = File(dir, "z.zip")
        ZipOutputStream(FileOutputStream(zip)).use { z ->
            for ((name, text) in listOf("root/a.txt" to "alpha", "root/sub/b c.txt" to "beta")) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry()
            }
        }
        ZipPack(zip).use { p ->
            assertEquals(listOf("a.txt", "sub/b c.txt"), p.map { it.path })
            // The common root/ prefix is stripped, and lookups accept a leading slash and a
            // %20-escaped space.
            assertEquals("alpha", p.get("/a.txt")!!.text())
            assertEquals("beta", p.get("sub/b%20c.txt")!!.text())
        }
        // Built from bytes, ZipPack keeps them in a file of its own, which close deletes.
        val copy = ZipPack(BinarySource(zip.readBytes()), stripCommonRoot = false)
        assertEquals("beta", copy.get("root/sub/b c.txt")!!.text())
        copy.close()
        assertFalse(copy.file.exists())

        val root = File(dir, "tree")
        File(root, "sub").mkdirs()
        File(root, "x.txt").writeText("ex")
        File(root, "sub/y.css").writeText("why")
        val map = PackMap(DirPack(root))
        // Only the two files count as entries; the sub directory does not.
        assertEquals(2, map.size)
        assertEquals("why", map["sub/y.css"]!!.text())
        assertEquals("css", map["sub/y.css"]!!.ext)
        // Lookups need the full relative path; a bare file name finds nothing.
        assertEquals(null, map["y.css"])

        assertEquals(first.dump(), RAMPack(first).dump())
        val legacy = BinarySource(legacyBytes(first + second))
        assertTrue(BinaryPack.open(legacy) is LegacyBinaryPack)
        assertEquals((first + second).dump(), LegacyBinaryPack(legacy).dump())
    }
}
