/*
 * Builds a fixed extension-to-MIME-type table by parsing an embedded comma-separated list when the
 * object is first used, and answers lookups in both directions. Path lookups lowercase the
 * extension and then do an exact-key lookup, which returns application/octet-stream for anything
 * unknown. Reverse lookups scan the same entries, but give hard-wired answers for the plain-text
 * and HTML families that several extensions share.
 */
package r3.http

import r3.io.getExtension
import java.util.Locale

/**
 * The object is itself the map, so the entries filled in by init are read through this[] and
 * entries in the methods below.
 */
object MimeMap : HashMap<String, String>() {
    init {
        val rawList = """
            # Default fallback
            bin,application/octet-stream

            # HTML, XHTML & Dynamic Web Templates
            html,text/html;charset=utf-8
            htm,text/html;charset=utf-8
            xhtml,application/xhtml+xml
            shtml,text/html;charset=utf-8
            shtm,text/html;charset=utf-8
            php,text/html;charset=utf-8
            phtml,text/html;charset=utf-8
            php4,text/html;charset=utf-8
            php5,text/html;charset=utf-8
            do,text/html;charset=utf-8
            action,text/html;charset=utf-8
            jsp,text/html;charset=utf-8
            jspx,text/html;charset=utf-8
            asp,text/html;charset=utf-8
            aspx,text/html;charset=utf-8
            cfm,text/html;charset=utf-8
            cfc,text/html;charset=utf-8
            cgi,text/html;charset=utf-8
            pl,text/html;charset=utf-8

            # Stylesheets, Scripts & Web Assets
            css,text/css
            js,text/javascript
            mjs,text/javascript
            cjs,text/javascript
            wasm,application/wasm
            map,application/json
            json,application/json
            jsonld,application/ld+json
            xml,application/xml
            webmanifest,application/manifest+json
            rss,application/rss+xml
            atom,application/atom+xml

            # Images
            jpg,image/jpeg
            jpeg,image/jpeg
            png,image/png
            gif,image/gif
            webp,image/webp
            avif,image/avif
            svg,image/svg+xml
            ico,image/x-icon
            bmp,image/bmp

            # Fonts
            woff,font/woff
            woff2,font/woff2
            ttf,font/ttf
            otf,font/otf
            eot,application/vnd.ms-fontobject

            # Audio
            mp3,audio/mpeg
            aac,audio/aac
            m4a,audio/mp4
            oga,audio/ogg
            opus,audio/opus
            flac,audio/flac
            wav,audio/wav
            weba,audio/webm
            mid,audio/midi
            midi,audio/midi

            # Video
            mp4,video/mp4
            m4v,video/mp4
            webm,video/webm
            mkv,video/x-matroska
            avi,video/x-msvideo
            mpg,video/mpeg
            mpeg,video/mpeg
            ogv,video/ogg
            3gp,video/3gpp

            # Documents & Text
            txt,text/plain;charset=utf-8
            ts,text/plain;charset=utf-8
            md,text/markdown;charset=utf-8
            csv,text/csv
            rtf,application/rtf
            pdf,application/pdf
            doc,application/msword
            docx,application/vnd.openxmlformats-officedocument.wordprocessingml.document
            ppt,application/vnd.ms-powerpoint
            pptx,application/vnd.openxmlformats-officedocument.presentationml.presentation
            xls,application/vnd.ms-excel
            xlsx,application/vnd.openxmlformats-officedocument.spreadsheetml.sheet
            odt,application/vnd.oasis.opendocument.text
            epub,application/epub+zip

            # Archives & Compression
            zip,application/zip
            tar,application/x-tar
            gz,application/gzip
            bz,application/x-bzip
            bz2,application/x-bzip2
            7z,application/x-7z-compressed
            rar,application/vnd.rar
            ogx,application/ogg

            # Source Code
            java,text/plain;charset=utf-8
            kt,text/plain;charset=utf-8
        """.trimIndent()
        
        // Each line is read as ext,mime. Blank lines, lines beginning with # and lines with no
        // comma are skipped, so the section headings add no entries.
        rawList.lineSequence().forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isNotBlank() && !trimmed.startsWith("#") && trimmed.contains(',')) {
                // Splitting at the first comma keeps the whole remainder as the type, parameters
                // included: "html,text/html;charset=utf-8" stores key html with value
                // text/html;charset=utf-8.
                val index = trimmed.indexOf(',')
                val ext = trimmed.substring(0, index).trim()
                val mime = trimmed.substring(index + 1).trim()
                // A repeated extension would overwrite its earlier entry; keys are stored exactly
                // as written, and all of them are lowercase here.
                put(ext, mime)
            }
        }
    }
    
    /**
     * Lookup is exact and case-sensitive: "png" gives image/png, while "PNG" falls through to
     * application/octet-stream.
     */
    fun  getMimeTypeExt(ext: String) = this[ext] ?: "application/octet-stream"
    /**
     * The extension is lowercased before the lookup, so an extension written as PNG resolves the
     * same as png.
     */
    fun getMimeType(path: String) =  getMimeTypeExt(path.getExtension().lowercase(Locale.getDefault()))
    fun getExtensionForMimeType(mimeType: String): String {
        val mime = mimeType.lowercase(Locale.getDefault())
        // text/plain and text/html are each shared by several extensions (txt, ts, java, kt; html,
        // htm, php and others), and the prefix match accepts them with or without a charset
        // parameter, so they get fixed answers.
        if (mime.startsWith("text/plain")) return "txt"
        if (mime.startsWith("text/html")) return "html"
        // Any other type must equal a stored value exactly after lowercasing, parameters included.
        // Where extensions share a type, such as image/jpeg for jpg and jpeg, HashMap iteration
        // order decides which key comes back; no match gives an empty string.
        return this.entries.find { it.value.lowercase(Locale.getDefault()) == mime }?.key ?: ""
    }
}
