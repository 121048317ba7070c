/*
 * Subclasses the loose pack map so each reported loose match is written to the log, and adds
 * path-string helpers in its companion: cleanPath rejoins normalizeAndSegment's output with
 * slashes, toCompact drops separators and lowercases, and generatePercentVariants returns a
 * one-element list holding its input.
 */
package r3.pack

import r3.content.Content
import r3.io.log

class MHTPackMap(list: List<Content>, locationMap: Map<String, Content>? = null) : LoosePackMap(list, locationMap) {
    constructor(iterable: Iterable<Content>) : this(iterable.toList(), null)

    constructor(iterable: Iterable<Content>, locations: Map<String, Content>?) : this(iterable.toList(), locations)

    override fun warnLooseMatch(requested: String, matched: Content, reason: String) {
        // The reason text is the match type from LoosePackMap.get, such as a suffix score.
        log("MHTPackMap WARNING: Loose match for '$requested' -> '${matched.path}' ($reason)")
    }

    companion object {
        private val PERCENT_REGEX = Regex("")

        fun cleanPath(raw: String): String {
            val segments = normalizeAndSegment(raw)
            return segments.joinToString("/")
        }

        /**
         * Drops plus signs, spaces and tabs, then lowercases with Kotlin's locale-independent
         * lowercase.
         */
        fun toCompact(str: String): String {
            return str
                .replace(PERCENT_REGEX, "")
                .replace("+", "")
                .replace(" ", "")
                .replace("\t", "")
                .lowercase()
        }

        fun generatePercentVariants(str: String): List<String> {
            return listOf(str)
        }
    }
}
