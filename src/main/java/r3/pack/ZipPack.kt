/*
 * Exposes a zip archive's file entries as contents keyed by normalized path. Each constructor
 * fixes the backing file (copying a non-file source to a temporary file first), opens one ZipFile
 * and then runs initEntries. That ZipFile is handed to every entry content and stays open until
 * close, which also deletes any temporary copy.
 */
package r3.pack

import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.HashMap
import java.util.zip.ZipFile
import kotlin.text.Charsets
import r3.content.Content
import r3.content.ZipEntryContent
import r3.source.FileSource
import r3.source.Source

/**
 * A pack backed by a zip file. Sources that are not files are first copied to a temporary file,
 * which is deleted when the pack is closed.
 */
class ZipPack : Pack, Closeable {
    private val list = ArrayList<Content>()
    private val map = HashMap<String, Content>()
    val file: File
    val stripCommonRoot: Boolean
    /**
     * Non-null only when the pack made its own copy, and only that file is deleted by close.
     */
    private val tempFile: File?
    private val zipFile: ZipFile

    @Throws(IOException::class)
    constructor(file: File, stripCommonRoot: Boolean = true) {
        this.file = file
        this.stripCommonRoot = stripCommonRoot
        tempFile = null
        zipFile = ZipFile(file)
        initEntries()
    }

    constructor(src: Source, stripCommonRoot: Boolean = true) {
        this.stripCommonRoot = stripCommonRoot
        if (src is FileSource) {
            file = src.file
            tempFile = null
        } else {
            val temp = File.createTempFile("zippack_", ".zip")
            // Also removed at JVM exit in case close is never called.
            temp.deleteOnExit()
            FileOutputStream(temp).use { out ->
                src.createInputStream().use { input -> input.copyTo(out) }
            }
            file = temp
            tempFile = temp
        }
        zipFile = ZipFile(file)
        initEntries()
    }

    private fun initEntries() {
        val entries = zipFile.entries().iterator().asSequence()
            .filter { !it.isDirectory && !it.name.endsWith("/") }
            .toList()

        // When every entry lies under the same top-level folder, that folder is dropped from the paths
        var commonRoot = ""
        if (stripCommonRoot && entries.isNotEmpty()) {
            val firstName = entries.first().name.replace('\\', '/').removePrefix("/")
            val slash = firstName.indexOf('/')
            // A slash at index 0 or later is required so there is a real folder name. For example,
            // "pkg/a.txt" gives the candidate "pkg/", which is kept only if every entry starts
            // with it.
            if (slash > 0) {
                val candidate = firstName.substring(0, slash + 1)
                if (entries.all { it.name.replace('\\', '/').removePrefix("/").startsWith(candidate) }) {
                    commonRoot = candidate
                }
            }
        }

        for (entry in entries) {
            var path = entry.name.replace('\\', '/').removePrefix("/")
            if (commonRoot.isNotEmpty()) {
                path = path.removePrefix(commonRoot)
            }
            if (path.isNotEmpty()) {
                val content = ZipEntryContent(zipFile, entry, path)
                list.add(content)
                // With duplicate paths, the map keeps the last content but the list keeps both.
                map[path] = content
            }
        }
    }

    val size: Int
        get() = list.size

    fun get(path: String): Content? {
        // Tries the exact path, then without a leading slash, then percent-encoded per segment,
        // then URL-decoded. For example, "a b.txt" can match a stored "a%20b.txt".
        map[path]?.let { return it }
        val trimmed = path.removePrefix("/")
        map[trimmed]?.let { return it }
        val encoded = encodePath(trimmed)
        if (encoded != trimmed) {
            map[encoded]?.let { return it }
        }
        // Malformed input such as a stray "%" yields null here instead of throwing.
        val decoded = runCatching { URLDecoder.decode(trimmed, Charsets.UTF_8.name()) }.getOrNull()
        if (decoded != null && decoded != trimmed) {
            map[decoded]?.let { return it }
        }
        return null
    }

    override fun iterator(): Iterator<Content> {
        return list.iterator()
    }

    override fun close() {
        try {
            zipFile.close()
        } catch (e: Exception) {
            // Ignored so that the temporary copy is still deleted
        }
        tempFile?.delete()
    }

    companion object {
        private fun encodePath(path: String): String {
            return path.split('/').joinToString("/") { seg ->
                URLEncoder.encode(seg, Charsets.UTF_8.name()).replace("+", "%20")
            }
        }
    }
}
