/*
 * Classifies URL strings in three ways: internal to the pack (javascript, data, blob, about:blank,
 * or http on a loopback host at a given port), the pack viewer page, or openable outside. Each
 * check takes the text before the first colon as the scheme, so a missing or leading colon gives
 * false. Parse errors also become false.
 */
package r3.graffiti

import java.net.URI

object PackUrlPolicy {
    private val OPENABLE_EXTERNAL_SCHEMES = setOf("http", "https", "mailto", "tel")

    fun isInternalPackUrl(url: String?, allowedPort: Int): Boolean {
        if (url.isNullOrBlank()) return false
        val trimmed = url.trim()
        val colon = trimmed.indexOf(':')
        if (colon <= 0) return false
        return when (trimmed.substring(0, colon).lowercase()) {
            "javascript", "data", "blob" -> true
            "about" -> trimmed.equals("about:blank", ignoreCase = true)
            "http" -> allowedPort > 0 && try {
                val uri = URI(trimmed)
                // URI.host keeps the brackets of an IPv6 literal, so they are stripped to match
                // ::1. A null host, as in http:foo, makes the whole function return false.
                val host = uri.host?.lowercase()?.removePrefix("[")?.removeSuffix("]")
                    ?: return false
                uri.userInfo == null && uri.rawUserInfo == null &&
                    (host == "localhost" || host == "127.0.0.1" || host == "::1") &&
                    uri.port == allowedPort
            } catch (e: Exception) {
                false
            }
            // Any other scheme is not internal.
            else -> false
        }
    }

    fun isPackViewerUrl(url: String?, allowedPort: Int, viewerPath: String = "/__pack_viewer__"): Boolean {
        if (!isInternalPackUrl(url, allowedPort)) return false
        val trimmed = url!!.trim()
        // javascript:, data: and about:blank are also internal, so http is checked again here. The
        // path comparison then ignores any query, while a trailing slash fails.
        if (!trimmed.lowercase().startsWith("http:")) return false
        return try {
            URI(trimmed).path == viewerPath
        } catch (e: Exception) {
            false
        }
    }

    fun isOpenableExternalUrl(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        val trimmed = url.trim()
        val colon = trimmed.indexOf(':')
        if (colon <= 0) return false
        val scheme = trimmed.substring(0, colon).lowercase()
        if (scheme !in OPENABLE_EXTERNAL_SCHEMES) return false
        return if (scheme == "http" || scheme == "https") {
            try {
                !URI(trimmed).host.isNullOrBlank()
            } catch (e: Exception) {
                false
            }
        } else {
            trimmed.substring(colon + 1).isNotBlank()
        }
    }
}
