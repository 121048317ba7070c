/*
 * Parses an MHTML web archive read from a Source into a list of Content entries, with all parsing
 * done at construction. scan reads the top-level headers, then walks the body once, recording each
 * part's headers, byte offset, raw length and a decoded length counted without decoding.
 * buildContents gives every part a unique relative path and builds lookup tables from locations
 * and content ids to those paths. HTML parts are decoded and their links rewritten in memory when
 * rewriteLinks is set; all other parts are read later by reopening the Source at the recorded
 * offset, so the Source must yield the same bytes on every open.
 */
package r3.pack

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.Charset
import java.util.Base64
import java.util.HashSet
import java.util.Locale
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption
import r3.content.Content
import r3.http.MimeMap
import r3.io.BoundedInputStream
import r3.io.CountingInputStream
import r3.io.QuotedPrintableInputStream
import r3.io.skipFullBytes
import r3.source.FileSource
import r3.source.Source

class MhtmlPack(val src: Source, val rewriteLinks: Boolean = true) : Pack {
    constructor(file: File, rewriteLinks: Boolean = true) : this(FileSource(file), rewriteLinks)

    /**
     * Keyed by each part's trimmed Content-Location; filled in buildContents, and a later part
     * with the same location replaces an earlier one.
     */
    val locationMap = hashMapOf<String, Content>()
    /**
     * Built on first use, after init has filled contentList and locationMap.
     */
    val packMap by lazy { MHTPackMap(contentList, locationMap) }

    /**
     * Holds one entry per scanned part, in the order the parts appear in the archive.
     */
    private val contentList = ArrayList<Content>()

    /**
     * title is the Subject header after decodeMimeWords; snapshotLocation and date are the raw
     * header values. All stay null when the header is absent.
     */
    var title: String? = null
        private set
    var snapshotLocation: String? = null
        private set
    var date: String? = null
        private set

    /**
     * An archive with no parts leaves contentList empty; a missing Content-Type or boundary makes
     * scan throw, so construction fails.
     */
    init {
        val rawParts = scan(src)
        if (rawParts.isNotEmpty()) {
            buildContents(rawParts)
        }
    }

    private fun scan(src: Source): List<RawPart> {
        val stream = src.createInputStream()
        // An existing BufferedInputStream is reused; otherwise the stream is wrapped with a 512
        // KiB buffer.
        val buffered = if (stream is BufferedInputStream) stream else BufferedInputStream(stream, 524288)

        // The counter sits above the buffer, so its count is the number of bytes the parser has
        // consumed, not what the buffer read ahead. These counts become the offsets used to reopen
        // each part.
        val cis = CountingInputStream(buffered)

        val parts = mutableListOf<RawPart>()
        try {
            val topHeaders = readHeaders(cis)
            title = decodeMimeWords(topHeaders["subject"])
            snapshotLocation = topHeaders["snapshot-content-location"]
            date = topHeaders["date"]

            // Both failures throw out of the try, and the finally block still closes the stream.
            val contentType = topHeaders["content-type"] ?: throw IOException("No Content-Type header found in MHTML")
            val boundary = extractBoundary(contentType) ?: throw IOException("No multipart boundary found in MHTML Content-Type: $contentType")

            // Delimiter as it appears inside the body: LF followed by "--boundary"
            val delimiter = ("--$boundary").toByteArray(Charsets.US_ASCII)
            // A boundary only counts at the start of a line, so the LF before it is part of the
            // pattern; boundary "abc" gives the 6 bytes "\n--abc".
            val delimWithLf = ByteArray(delimiter.size + 1)
            delimWithLf[0] = '\n'.code.toByte()
            System.arraycopy(delimiter, 0, delimWithLf, 1, delimiter.size)

            // Advance to first boundary
            while (true) {
                // Preamble lines before the first boundary are skipped; reaching end of stream
                // first yields no parts.
                val line = readAsciiLine(cis) ?: return parts
                if (line.startsWith("--$boundary")) {
                    if (line.startsWith("--$boundary--")) return parts
                    break
                }
            }

            // KMP failure function for the delimiter
            val prefix = IntArray(delimWithLf.size)
            // Computes the prefix table: prefix[i] is the length of the longest proper prefix of
            // delimWithLf[0..i] that is also a suffix of it. For "\n--abc" every entry is 0,
            // because LF never recurs. The table lets the scanner fall back after a partial match
            // without rereading bytes.
            var k = 0
            for (i in 1 until delimWithLf.size) {
                while (k > 0 && delimWithLf[k] != delimWithLf[i]) k = prefix[k - 1]
                if (delimWithLf[k] == delimWithLf[i]) k++
                prefix[i] = k
            }

            // Now we are right after the first boundary line.
            // Loop over parts
            while (true) {
                // Part headers end at a blank line, so partStart is the offset of the first body
                // byte.
                val headers = readHeaders(cis)
                val partStart = cis.getCount()

                // A part without Content-Type is treated as binary, and a missing charset
                // parameter means UTF-8.
                val partContentType = headers["content-type"] ?: "application/octet-stream"
                val media = partContentType.substringBefore(';').trim().lowercase(Locale.ROOT)
                val charset = extractParam(partContentType, "charset") ?: "utf-8"

                val contentLocation = headers["content-location"]?.trim()
                val contentId = headers["content-id"]?.trim()?.removeSurrounding("<", ">")
                // An absent encoding becomes "binary", and any value other than base64 or
                // quoted-printable is later served raw.
                val transferEncoding = headers["content-transfer-encoding"]?.trim()?.lowercase(Locale.ROOT) ?: "binary"

                // Stream-based boundary scanner with CTE body accounting
                var matched = 0
                var ended = false
                var crPending = false
                var crLfSeen = false
                // whether the LF that began the current delimiter match came right after a CR
                var matchAfterCr = false
                var partEnd = 0L

                // Approximate decoded body bytes for the chosen CTE
                var b64Chars = 0L
                var b64Pads = 0L
                var qpDecodedBytes = 0L
                var qpState = 0 // 0 normal, 1 saw '=', 2 saw '=\r', 3 saw '=' and one hex digit

                // Called only with bytes known to be body, never with delimiter bytes. The CR of a
                // CRLF pair never reaches it, so a CRLF line break counts as a single byte from
                // its LF.
                fun accountByte(b: Byte) {
                    when (transferEncoding) {
                        "base64" -> {
                            val ch = b.toInt().toChar()
                            when {
                                // Only alphabet characters and '=' are counted; line breaks and
                                // other bytes inside base64 text add nothing.
                                ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch == '+' || ch == '/' -> {
                                    b64Chars++
                                }
                                ch == '=' -> {
                                    b64Pads++
                                }
                                else -> {
                                    // ignore non-meaningful bytes in base64 body
                                }
                            }
                        }
                        "quoted-printable" -> {
                            val c = b.toInt() and 0xFF
                            when (qpState) {
                                0 -> {
                                    if (c == '='.code) {
                                        qpState = 1
                                    } else {
                                        qpDecodedBytes++
                                    }
                                }
                                1 -> {
                                    // Because the CR of a CRLF pair is held back, "=" followed by
                                    // CRLF arrives here as "=" then LF; state 2 is reached only
                                    // through a lone CR.
                                    if (c == '\r'.code) {
                                        qpState = 2
                                    } else if (c == '\n'.code) {
                                        // soft line break with bare LF
                                        qpState = 0
                                    } else if (isHex(c)) {
                                        // hex digit follows '='
                                        qpState = 3
                                    } else {
                                        // invalid escape: '=' and this byte are kept literally
                                        qpDecodedBytes += 2
                                        qpState = 0
                                    }
                                }
                                2 -> {
                                    if (c == '\n'.code) {
                                        // soft line break with CRLF
                                        qpState = 0
                                    } else {
                                        // not a soft break: '=' and CR are kept literally
                                        qpDecodedBytes += 2
                                        qpState = 0
                                    }
                                }
                                3 -> {
                                    // second hex digit expected
                                    if (isHex(c)) {
                                        // Two hex digits after '=' decode to one byte, so "=41"
                                        // adds 1.
                                        qpDecodedBytes += 1
                                    } else {
                                        // invalid escape: '=', first hex digit and this byte kept literally
                                        qpDecodedBytes += 3
                                    }
                                    qpState = 0
                                }
                            }
                        }
                    }
                }

                while (true) {
                    val b = cis.read()
                    // End of stream without a closing delimiter ends the last part at the end of
                    // the data.
                    if (b == -1) {
                        partEnd = cis.getCount()
                        ended = true
                        break
                    }
                    // A held CR is settled by the byte after it: before an LF it is withheld,
                    // since that LF may start a delimiter; otherwise it is body and is counted
                    // now.
                    if (crPending) {
                        crPending = false
                        if (b == '\n'.code) {
                            crLfSeen = true
                        } else {
                            // lone CR
                            accountByte('\r'.code.toByte())
                            crLfSeen = false
                        }
                    } else {
                        crLfSeen = false
                    }

                    // The CR itself is never counted here; the next iteration decides its fate.
                    if (b == '\r'.code) {
                        crPending = true
                    }

                    // boundary matching on full bytes
                    val bb = (b and 0xFF)
                    // Falls back through the prefix table. The bytes dropped from the partial
                    // match are body. With "\n--abc", input "\n--x" reaches matched 3; 'x'
                    // mismatches, so emit is 3 - prefix[2] = 3 and LF, '-', '-' are counted.
                    // matched then drops to 0 and 'x' is counted below.
                    while (matched > 0 && bb != (delimWithLf[matched].toInt() and 0xFF)) {
                        // bytes dropped from the partial match belong to the body
                        val emit = matched - prefix[matched - 1]
                        for (i in 0 until emit) {
                            // the CR held back before that LF is body as well
                            if (i == 0 && matchAfterCr) accountByte('\r'.code.toByte())
                            accountByte(delimWithLf[i])
                        }
                        matched = prefix[matched - 1]
                    }
                    if (bb != (delimWithLf[matched].toInt() and 0xFF)) {
                        // mismatch & matched == 0, account current byte normally
                        if (b != '\r'.code) accountByte(b.toByte())
                        continue
                    }
                    // Records, at the first delimiter byte, whether a CR came just before the LF,
                    // so the payload end can exclude it.
                    if (matched == 0) matchAfterCr = crLfSeen
                    matched++
                    if (matched == delimWithLf.size) {
                        // Completed LF + "--boundary"
                        partEnd = cis.getCount() - delimWithLf.size
                        break
                    }
                }

                // A CR before the delimiter's LF is not part of the payload
                if (if (ended) crLfSeen else matchAfterCr) partEnd -= 1

                // A part ending before its start, such as a delimiter directly after the headers,
                // gets length 0.
                val used = (partEnd - partStart).coerceAtLeast(0L)
                val decodedLen = when (transferEncoding) {
                    "base64" -> {
                        // 4 chars => 3 bytes, minus '=' padding
                        val total = b64Chars + b64Pads
                        // "aGk=" has 3 characters and 1 pad, so the total is 4 and the result is
                        // 4/4*3 - 1 = 2 bytes. An incomplete final group of fewer than 4
                        // characters is dropped by the integer division.
                        if (total > 0L) (total / 4L * 3L - b64Pads).coerceAtLeast(0L) else 0L
                    }
                    "quoted-printable" -> qpDecodedBytes
                    else -> used
                }

                parts.add(RawPart(
                    headers = headers,
                    contentType = partContentType,
                    mediaType = media,
                    charset = charset,
                    contentLocation = contentLocation,
                    contentId = contentId,
                    transferEncoding = transferEncoding,
                    payloadStartOffset = partStart,
                    payloadRawLength = used,
                    decodedLength = decodedLen
                ))

                // A part cut off by end of stream is kept, and scanning stops.
                if (ended) break

                // We hit a delimiter; decide if this was the terminal boundary
                var next1 = cis.read()
                val next2 = if (next1 == '-'.code) cis.read() else -1
                val isClosing = next1 == '-'.code && next2 == '-'.code
                if (isClosing) {
                    next1 = cis.read()
                } else if (next2 != -1) {
                    next1 = next2
                }
                // Consume the rest of the boundary line
                while (next1 != -1 && next1 != '\n'.code) next1 = cis.read()
                // Text after the closing boundary is never read.
                if (isClosing || next1 == -1) break
            }
        } finally {
            // Closes the stream on both normal return and exception; the early returns above also
            // pass through here.
            cis.close()
        }
        return parts
    }

    private fun buildContents(rawParts: List<RawPart>) {
        // Choose index by snapshot-content-location, else first text/html, else 0
        var mainIndex = rawParts.indexOfFirst { it.contentLocation != null && it.contentLocation == snapshotLocation }
        if (mainIndex < 0) {
            mainIndex = rawParts.indexOfFirst { it.mediaType == "text/html" }.takeIf { it >= 0 } ?: 0
        }

        // Assign unique paths deterministically
        val usedPaths = HashSet<String>()
        val assigned = ArrayList<Pair<RawPart, String>>(rawParts.size)
        rawParts.forEachIndexed { i, p ->
            val path = if (i == mainIndex) "index.html" else determinePath(p, i, usedPaths)
            usedPaths.add(path)
            assigned.add(p to path)
        }

        // Maps for resolving references
        val urlToContentPath = hashMapOf<String, String>()
        val normalizedContentPath = hashMapOf<String, String>()

        fun register(path: String, raw: String?) {
            if (raw.isNullOrBlank()) return
            val key = raw.trim()
            urlToContentPath[key] = path
            val base = key.substringBefore('?').substringBefore('#')
            if (base.isNotEmpty() && !urlToContentPath.containsKey(base)) {
                urlToContentPath[base] = path
            }
            // decoded variants help HTML line references
            val decoded = runCatching { URLDecoder.decode(key, Charsets.UTF_8) }.getOrNull()
            if (decoded != null && decoded != key) {
                urlToContentPath[decoded] = path
                val decodedBase = decoded.substringBefore('?').substringBefore('#')
                if (decodedBase.isNotEmpty() && !urlToContentPath.containsKey(decodedBase)) {
                    urlToContentPath[decodedBase] = path
                }
            }
            val leaf = base.substringAfterLast('/')
            if (leaf.isNotEmpty() && leaf.contains('.')) {
                normalizedContentPath.putIfAbsent(leaf, path)
            }
        }

        // Register variants for each part given its true raw location
        for ((part, path) in assigned) {
            part.contentLocation?.let { rawLoc ->
                register(path, rawLoc)
                // Location embedding a second URL: also register from the last scheme on
                if (rawLoc.contains("://") && rawLoc.indexOf("://") != rawLoc.lastIndexOf("://")) {
                    val at = rawLoc.lastIndexOf("://")
                    val embeddedLocation = rawLoc.substring(at - rawLoc.substring(0, at).takeLastWhile { it.isLetter() }.length)
                    register(path, embeddedLocation)
                }

                if (rawLoc.startsWith("http://") || rawLoc.startsWith("https://")) {
                    // Also register absolute path-only and protocol-relative variants
                    try {
                        val uri = URI(rawLoc)
                        val p = uri.rawPath ?: ""
                        // A path of just "/" is not registered, since it would match almost any
                        // root-relative reference.
                        if (p.isNotEmpty() && p.length > 1) {
                            register(path, p) // "/foo/bar.ext"
                            register(path, p.removePrefix("/")) // "foo/bar.ext"
                        }
                        // host+path for protocol-relative matching
                        val hostPath = "${uri.host}${uri.rawPath}"
                        register(path, hostPath) // "host/path"
                        register(path, "//" + hostPath) // "//host/path"
                    } catch (_: Exception) {
                        // Ignore URI parse errors for malformed URLs
                    }
                } else if (rawLoc.startsWith("chrome-extension://")) {
                    // Register the path after the extension id
                    val afterProtocol = rawLoc.substringAfter("chrome-extension://")
                    val pathOnly = afterProtocol.substringAfter('/')
                    register(path, "/" + pathOnly) // Register with leading slash
                    register(path, pathOnly) // Register without leading slash
                }
            }
            part.contentId?.let {
                val cid = it.removeSurrounding("<", ">")
                register(path, "" + cid)
                register(path, cid)
                register(path, "" + cid.substringBefore('@'))
                register(path, cid.substringBefore('@'))
            }
            // Register basename as a fallback for unqualified references
            normalizedContentPath.putIfAbsent(path.substringAfterLast('/'), path)
        }

        // Resolver for attribute values and CSS URLs
        fun resolveUrl(reference: String): String? {
            if (reference.isBlank()) return null
            // data:, blob: and javascript: references are left untouched
            if (reference.startsWith("data:") || reference.startsWith("blob:")) return null
            if (reference.startsWith("javascript:")) return null

            val ref = reference
                .trim()
                .replace("", "&")

            // Direct hit on full string
            urlToContentPath[ref]?.let { return it }

            // Strip query/hash
            val noQuery = ref.substringBefore('?')
            val pure = noQuery.substringBefore('#')
            urlToContentPath[pure]?.let { return it }

            // Decode common URL-encodings once
            val decoded = runCatching { URLDecoder.decode(ref, Charsets.UTF_8) }.getOrNull()
            if (decoded != null && decoded != ref) {
                urlToContentPath[decoded]?.let { return it }
                val decodedPure = decoded.substringBefore('?').substringBefore('#')
                urlToContentPath[decodedPure]?.let { return it }
            }

            // Try ignoring scheme/host and directory (fallback to basename)
            val file = pure.substringAfterLast('/')
            if (file.isNotEmpty() && file.contains('.')) {
                normalizedContentPath[file]?.let { return it }
                // Try with decoded basename
                val decodedFile = runCatching { URLDecoder.decode(file, Charsets.UTF_8) }.getOrNull()
                decodedFile?.let {
                    normalizedContentPath[it]?.let { p -> return p }
                }
            }

            // Try adding .css extension if no extension in filename
            if (file.isNotEmpty() && !file.contains('.')) {
                urlToContentPath["$pure.css"]?.let { return it }
                normalizedContentPath["$file.css"]?.let { return it }
            }

            return null
        }

        // Build content map objects and precompute any rewrites
        for ((part, path) in assigned) {
            // HTML and CSS get fixed extensions. Other types use the MIME map, then the assigned
            // path's extension, then "bin".
            val ext = when {
                part.mediaType == "text/html" -> "html"
                part.mediaType == "text/css" -> "css"
                else -> MimeMap.getExtensionForMimeType(part.mediaType).ifEmpty { path.substringAfterLast('.', "") }.ifEmpty { "bin" }
            }

            // Only HTML parts are decoded into memory, and only when rewriteLinks is set; every
            // other part, and HTML when rewriting is off, is streamed from the source on demand.
            val contentObj: Content = if (part.mediaType == "text/html" && rewriteLinks) {
                // Read full payload to rewrite attributes; keep it in memory
                val raw = decodePartBytes(part)
                // An unknown or unsupported charset name falls back to UTF-8 rather than failing
                // the archive.
                val cs = try { charset(part.charset) } catch (_: Throwable) { Charsets.UTF_8 }
                var html = raw.toString(cs)

                // Remove <base> tags
                html = html.replace(Regex("<base\\s+[^>]*href=[\"'][^\"']*[\"'][^>]*>", RegexOption.IGNORE_CASE), "")

                // Common attributes
                html = html.replace(Regex("""(?i)\b(href|src|poster|data-src|data-original|data-lazy-src|data-old-hires|data-zoom-image|data-hires|data-url)\s*=\s*([\"'])(.*?)\2""")) { m ->
                    val attr = m.groupValues[1]
                    val q = m.groupValues[2]
                    val resolved = resolveUrl(m.groupValues[3]) ?: return@replace m.value
                    "$attr=$q$resolved$q"
                }

                // srcset attributes (multi-candidate)
                html = html.replace(Regex("""(?i)\b(srcset|imagesrcset)\s*=\s*([\"'])(.*?)\2""")) { m ->
                    val attr = m.groupValues[1]
                    val q = m.groupValues[2]
                    var changed = false
                    // Each comma-separated candidate is a URL with an optional descriptor; "a.png
                    // 2x" resolves only "a.png" and keeps " 2x".
                    val candidates = m.groupValues[3].split(',').map { cand ->
                        // candidate format: "url [descriptor]"
                        var candidate = cand.trim()
                        val space = candidate.indexOfFirst { it.isWhitespace() }
                        if (space > 0) {
                            val u0 = candidate.substring(0, space)
                            val rest = candidate.substring(space)
                            val u1 = resolveUrl(u0)
                            if (u1 != null) {
                                candidate = u1 + rest
                                changed = true
                            }
                        } else {
                            val u1 = resolveUrl(candidate)
                            if (u1 != null) {
                                candidate = u1
                                changed = true
                            }
                        }
                        candidate
                    }
                    // When no candidate resolved, the attribute is left byte for byte as it was.
                    if (!changed) return@replace m.value
                    // Point remaining absolute candidates at the first local one
                    val local = candidates.firstOrNull { !it.startsWith("http://") && !it.startsWith("https://") }
                        ?.substringBefore(' ')
                    val rewritten = candidates.map { cand ->
                        if ((cand.startsWith("http://") || cand.startsWith("https://")) && local != null) {
                            val descriptor = cand.substringAfter(' ', "")
                            if (descriptor.isNotEmpty()) "$local $descriptor" else local
                        } else cand
                    }.joinToString(", ")
                    "$attr=$q$rewritten$q"
                }

                // URLs inside data-a-dynamic-image values
                html = html.replace(Regex("""(?i)\bdata-a-dynamic-image\s*=\s*([\"'])(.*?)\1""")) { m ->
                    val q = m.groupValues[1]
                    val blob = m.groupValues[2]
                    // Each http(s) URL in the value is resolved on its own; the text around the
                    // URLs is kept.
                    val rewritten = blob.replace(Regex("https?://[^\"'\\s\\\\]+")) { u ->
                        resolveUrl(u.value) ?: u.value
                    }
                    "data-a-dynamic-image=$q$rewritten$q"
                }

                // CSS url(...) inside HTML (inline style or <style>)
                html = html.replace(Regex("""(?i)\burl\(\s*([\"']?)([^\"')]+)\1\s*\)""")) { m ->
                    val q = m.groupValues[1]
                    val u = resolveUrl(m.groupValues[2]) ?: return@replace m.value
                    "url($q$u$q)"
                }

                // The rewritten HTML is stored as UTF-8, whatever its original charset, and the
                // MIME type is changed to declare it.
                MhtmlMemoryContent(path, ext, html.toByteArray(Charsets.UTF_8), "${part.mediaType}; charset=utf-8")
            } else {
                // Holds only offsets and lengths from scan; nothing is read until
                // createInputStream is called.
                MhtmlStreamContent(
                    src = src,
                    path = path,
                    ext = ext,
                    payloadStartOffset = part.payloadStartOffset,
                    payloadRawLength = part.payloadRawLength,
                    length = part.decodedLength,
                    transferEncoding = part.transferEncoding,
                    mimeType = part.contentType
                )
            }

            // Keeps archive order, so iteration follows the parts as they appear in the file.
            contentList.add(contentObj)

            // Index by content location and content id
            part.contentLocation?.let { locationMap[it] = contentObj }
            part.contentId?.let { locationMap["" + it] = contentObj }
        }
    }

    private fun determinePath(part: RawPart, index: Int, used: Set<String>): String {
        // Parts with no known MIME extension fall back to "bin".
        val ext = MimeMap.getExtensionForMimeType(part.mediaType).ifEmpty { "bin" }
        var rawLocation = part.contentLocation?.trim()
        val cid = part.contentId?.trim()?.removeSurrounding("<", ">")

        // CSS paths always end in ".css", whatever the MIME map returns; images go under images/
        // and everything else under resources/.
        fun dirForRes(name: String, isCss: Boolean, isImage: Boolean): String {
            return when {
                isCss -> "styles/$name.css"
                isImage -> "images/$name.$ext"
                else -> "resources/$name.$ext"
            }
        }

        val out = when {
            !rawLocation.isNullOrEmpty() && rawLocation.startsWith("", ignoreCase = true) -> {
                val baseName = rawLocation.substringAfter("").substringBefore('@')
                val clean = baseName.replace(Regex(""), "_")
                val isCss = clean.startsWith("css-", true) || part.mediaType == "text/css"
                val isImg = part.mediaType.startsWith("image/")
                dirForRes(clean, isCss, isImg)
            }

            // MHTML-saved browser extension CSS/resources with "chrome-extension://"
            !rawLocation.isNullOrEmpty() && rawLocation.startsWith("chrome-extension://", ignoreCase = true) -> {
                // Keeps the path after the extension id and replaces '?' so the query stays in the
                // file name.
                val path = rawLocation.substringAfter("chrome-extension://")
                    .substringAfter('/')
                    .replace("?", "_")
                val clean = path.replace(Regex(""), "_")
                "extension/$clean"
            }

            // Normal HTTP(S) or relative/file-ish locations
            !rawLocation.isNullOrEmpty() -> {
                // Location embedding a second URL: keep from the last scheme on
                if (rawLocation.contains("://") && rawLocation.indexOf("://") != rawLocation.lastIndexOf("://")) {
                    val keep = rawLocation.lastIndexOf("://") - 4
                    rawLocation = rawLocation.substring(keep)
                }

                // Query and fragment are dropped before the path is derived.
                val pureRef = rawLocation.substringBefore('?').substringBefore('#')

                // Normal path
                val pathPart = if (pureRef.contains("://"))
                    pureRef.substringAfter("://").substringAfter('/', "")
                else
                    pureRef.removePrefix("/")

                // Special handling for Google Fonts combined CSS
                if (rawLocation.contains("fonts.googleapis.com", ignoreCase = true)) {
                    // Extract font family from query parameter
                    val fontFamilyParam = extractParam(rawLocation, "family")
                    val name = fontFamilyParam?.let { fam ->
                        val first = fam.substringBefore('&')
                        // For "Open+Sans:400" this keeps "Open+Sans" and turns '+' into '_'.
                        val family = first.substringBefore(':').replace('+', '_')
                        family.replace(Regex(""), "")
                    }
                    val fileName = if (!name.isNullOrEmpty()) "$name.css" else "font_${index}.css"
                    "fonts/$fileName"
                } else {
                    // A location with no path, such as a bare host, falls back to resource_
                    // followed by the part index.
                    val cleanName =
                        pathPart
                            .trim(*charArrayOf())
                            .ifEmpty { "resource_$index" }

                    // Turn separators into filesystem-friendly subdirs
                    val segments = cleanName.split(*charArrayOf())
                        .map { seg -> seg.replace(Regex(""), "_") }

                    var p = segments.joinToString("/")
                    // A final path without any dot gets the MIME extension appended.
                    if (!p.contains('.')) p += ".$ext"
                    p
                }
            }

            // Content-Id only
            !cid.isNullOrEmpty() -> {
                val clean = cid.substringBefore('@').replace(Regex(""), "_")
                val isCss = clean.startsWith("css-", true) || part.mediaType == "text/css"
                val isImg = part.mediaType.startsWith("image/")
                dirForRes(clean, isCss, isImg)
            }

            // Fallback
            else -> "part_${index}.$ext"
        }

        // Ensure unique by suffixing index if needed
        var finalName = out
        // The counter is inserted before the last dot: if "images/a.png" is taken, the next tries
        // are "images/a_2.png", then "images/a_3.png".
        var counter = 2
        while (finalName in used) {
            val name = out.substringBeforeLast('.')
            val e = out.substringAfterLast('.', "")
            finalName = if (e.isNotEmpty()) "${name}_${counter}.$e" else "${name}_${counter}"
            counter++
        }
        return finalName
    }

    /**
     * Iterates in archive order.
     */
    override fun iterator(): Iterator<Content> = contentList.iterator()

    /**
     * The first call builds packMap.
     */
    fun get(path: String): Content? = packMap[path]
    fun getByLocation(location: String): Content? = locationMap[location]
    fun getSize(): Int = contentList.size

    /**
     * Offsets are byte positions in the source. payloadRawLength excludes the delimiter and the CR
     * and LF before it; decodedLength is the count scan produced without decoding.
     */
    private class RawPart(
        val headers: Map<String, String>,
        val contentType: String,
        val mediaType: String,
        val charset: String,
        val contentLocation: String?,
        val contentId: String?,
        val transferEncoding: String,
        val payloadStartOffset: Long,
        val payloadRawLength: Long,
        val decodedLength: Long
    )

    private class MhtmlMemoryContent(
        override val path: String,
        override val ext: String,
        val bytes: ByteArray,
        override val mimeType: String? = null
    ) : Content {
        /**
         * No modification time is available for archive parts, so 0 is reported.
         */
        override val lastModified: Long = 0L
        override val length: Long = bytes.size.toLong()

        override fun createInputStream(): InputStream = ByteArrayInputStream(bytes)

        override fun toString(): String = "$path $ext $length"
    }

    /**
     * Holds no data of its own. length is the decoded size counted during scan, not measured from
     * the decoded stream.
     */
    private class MhtmlStreamContent(
        val src: Source,
        override val path: String,
        override val ext: String,
        val payloadStartOffset: Long,
        val payloadRawLength: Long,
        override val length: Long,
        val transferEncoding: String,
        override val mimeType: String? = null
    ) : Content {
        override val lastModified: Long = 0L

        /**
         * Each call opens a new stream from the source, which the caller must close. The bound
         * stops reading at the part's end, before the next delimiter; the MIME base64 decoder
         * ignores the line breaks in the encoded text.
         */
        override fun createInputStream(): InputStream {
            val base = src.createInputStream()
            base.skipFullBytes(payloadStartOffset)
            val bounded = BoundedInputStream(base, payloadRawLength)
            return when (transferEncoding) {
                "base64" -> Base64.getMimeDecoder().wrap(bounded)
                "quoted-printable" -> QuotedPrintableInputStream(bounded)
                else -> bounded
            }
        }

        override fun toString(): String = "$path $ext $length"
    }

    /**
     * Follows the same steps as MhtmlStreamContent but reads the whole decoded part into memory,
     * closing the stream afterwards.
     */
    private fun decodePartBytes(part: RawPart): ByteArray {
        val base = src.createInputStream()
        base.skipFullBytes(part.payloadStartOffset)
        val bounded = BoundedInputStream(base, part.payloadRawLength)
        val stream = when (part.transferEncoding) {
            "base64" -> Base64.getMimeDecoder().wrap(bounded)
            "quoted-printable" -> QuotedPrintableInputStream(bounded)
            else -> bounded
        }
        stream.use { return it.readAllBytes() }
    }

    companion object {
        /**
         * Returns the value unchanged when it is null or contains no "=?". Each matched encoded
         * word is decoded in its named charset, and an unknown charset falls back to UTF-8. A word
         * whose decoding throws, or whose encoding matches neither branch, keeps its original
         * text.
         */
        fun decodeMimeWords(value: String?): String? {
            if (value == null || !value.contains("=?")) return value
            val regex = Regex("")
            return regex.replace(value) { m ->
                val charsetName = m.groupValues[1]
                val encoding = m.groupValues[2].uppercase(Locale.ROOT)
                val text = m.groupValues[3]
                val charset = runCatching { Charset.forName(charsetName) }.getOrElse { Charsets.UTF_8 }
                try {
                    when (encoding) {
                        "" -> String(Base64.getDecoder().decode(text), charset)
                        "" -> {
                            // Underscores become spaces and each '=' followed by two hex digits
                            // becomes one byte; other characters are written as they are.
                            // "caf=C3=A9" gives bytes 63 61 66 C3 A9, which read as UTF-8 "café".
                            val normalized = text.replace('_', ' ')
                            val out = ByteArrayOutputStream()
                            var i = 0
                            while (i < normalized.length) {
                                val ch = normalized[i]
                                if (ch == '=' && i + 2 < normalized.length) {
                                    val hex = normalized.substring(i + 1, i + 3)
                                    val byte = hex.toIntOrNull(16)
                                    if (byte != null) {
                                        out.write(byte)
                                        i += 3
                                        continue
                                    }
                                }
                                out.write(ch.code)
                                i++
                            }
                            String(out.toByteArray(), charset)
                        }
                        else -> m.value
                    }
                } catch (_: Exception) {
                    m.value
                }
            }
        }

        /**
         * Reads header lines up to a blank line or end of stream and returns them with lowercase
         * names. Folded lines are joined with one space, and a repeated header has its values
         * joined with "; ". "Content-Type: multipart/related;" followed by a tab-folded
         * "boundary=x" yields "multipart/related; boundary=x".
         */
        private fun readHeaders(cis: CountingInputStream): Map<String, String> {
            val map = linkedMapOf<String, String>()
            var lastKey: String? = null
            val current = StringBuilder()

            fun commitCurrent() {
                val k = lastKey ?: return
                val prev = map[k]
                val append = current.toString().trim()
                map[k] = prev?.let { "$it; $append" } ?: append
                lastKey = null
                current.setLength(0)
            }

            while (true) {
                val line = readAsciiLine(cis) ?: break
                // The blank line is consumed, so the stream stops at the first byte after the
                // header block.
                if (line.isEmpty()) {
                    commitCurrent()
                    break
                }

                // folded continuation line
                if (line.startsWith(" ") || line.startsWith("\t")) {
                    current.append(' ').append(line.trim())
                    continue
                }

                // new header
                commitCurrent()

                val idx = line.indexOf(':')
                // Lines with no colon, or with the colon first, are skipped.
                if (idx <= 0) {
                    // ignore malformed lines
                } else {
                    val name = line.substring(0, idx).trim().lowercase(Locale.ROOT)
                    lastKey = name
                    current.append(line.substring(idx + 1).trim())
                }
            }
            return map
        }

        /**
         * Each byte becomes one char, so non-ASCII bytes map one to one onto Latin-1 characters.
         * CR bytes are dropped anywhere in the line, and LF ends it. A final line without LF is
         * still returned; null means end of stream before any byte.
         */
        private fun readAsciiLine(cis: CountingInputStream): String? {
            val sb = StringBuilder()
            var b = cis.read()
            if (b == -1) return null
            while (b != -1 && b != '\n'.code) {
                if (b != '\r'.code) sb.append(b.toChar())
                b = cis.read()
            }
            return sb.toString()
        }

        private fun extractBoundary(contentType: String): String? {
            return extractParam(contentType, "boundary")
        }

        /**
         * Returns the first capture group when it is non-empty, else the second, and null when the
         * pattern does not match.
         */
        private fun extractParam(header: String, name: String): String? {
            val m = Regex("" + name + "").find(header) ?: return null
            val quoted = m.groupValues[1]
            return if (quoted.isEmpty()) m.groupValues[2] else quoted
        }

        /**
         * Accepts hex digits of either case, as the two hex digits after '=' in a quoted-printable
         * escape.
         */
        private fun isHex(c: Int): Boolean {
            val ch = c.toChar()
            return (ch in '0'..'9') || (ch in 'A'..'F') || (ch in 'a'..'f')
        }
    }
}
