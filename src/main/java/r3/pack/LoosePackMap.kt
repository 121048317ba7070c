/*
 * Resolves content requests by tolerant path matching: paths become lowercase, percent-decoded,
 * accent-free segment lists, and a request that misses is matched by leaf name, underscore-free
 * spelling, extension swaps, base name and index-page heuristics. The constructor indexes every
 * content path once into a full-segment map plus leaf and base-name inverted indexes. get then
 * tries the location map, the superclass lookup, the caches, the segment map and finally ranks
 * index candidates by how many trailing segments agree. Hits are memoized per request key, misses
 * go into a negative set, and each computed hit is reported through an overridable hook.
 */
package r3.pack

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import r3.content.Content

/**
 * Normalizes a given path into segments. It is used to build the internal registry.
 */
fun normalizeAndSegment(rawPath: String): List<String> {
    // Blank input yields no segments, so init skips such content and it can never be matched by
    // segments.
    if (rawPath.isBlank()) return emptyList()
    
    // Trimming first lets the quote and entity checks below see the real first and last
    // characters.
    var path = rawPath.trim()
    
    // 1. Handle HTML Entities and common quotes
    if (path.startsWith("&quot;") && path.endsWith("&quot;")) {
        path = path.removeSurrounding("&quot;")
    }
    // removeSurrounding strips only when the same mark is at both ends, so a lone leading quote
    // stays; double quotes go before single ones, so a value wrapped in both loses both layers.
    path = path.removeSurrounding("\"").removeSurrounding("'")
    
    // 2. Strip a reference prefix and angle brackets, keeping the part before '@';
    // 3. otherwise handle full URLs and protocol-relative URLs
    if (path.startsWith("", ignoreCase = true)) {
        path = path.substring(4).removeSurrounding("<", ">").substringBefore("@")
    } else if (path.contains("://")) {
        path = path.substringAfter("://")
        path = path.substringAfter("/", "")
    } else if (path.startsWith("//")) {
        path = path.substring(2)
        path = path.substringAfter("/", "")
    }
    
    // 4. Strip query parameters and fragment identifiers
    path = path.substringBefore("?").substringBefore("#")
    
    // Inline data, blob and script schemes are not file paths, so they produce no segments and
    // never match.
    if (path.isBlank() || path.startsWith("data:") || path.startsWith("blob:") || path.startsWith("javascript:")) {
        return emptyList()
    }
    
    // 5. Iterative percent decoding (at most three passes)
    path = path.replace("+", "")
    // Plus signs were dropped just above so URLDecoder, which reads '+' as a space, cannot turn
    // them into spaces. Each pass decodes once, and the loop stops when a pass changes nothing or
    // after three passes: a%2520b becomes a%20b, then a b, and the third pass sees no change.
    var decoded = path
    var lastDecoded: String
    var iterations = 0
    val maxIterations = 3
    do {
        lastDecoded = decoded
        try {
            decoded = URLDecoder.decode(decoded, StandardCharsets.UTF_8.name())
            iterations++
        } catch (e: Exception) {
            // A malformed escape makes URLDecoder throw; since the assignment never happens,
            // decoded keeps the last good result and decoding ends there.
            break
        }
    } while (decoded != lastDecoded && iterations < maxIterations)
    path = decoded
    
    // 6. Normalize unicode (NFKD) and strip combining diacritical marks (accents)
    path = Normalizer.normalize(path, Normalizer.Form.NFKD)
    // NFKD splits an accented letter into its base letter and combining marks, which this removes,
    // so é becomes e; lowercasing next uses Locale.ROOT so results do not depend on the default
    // locale.
    path = DIACRITIC_PATTERN.matcher(path).replaceAll("")
    
    // 7. To lowercase
    path = path.lowercase(Locale.ROOT)
    
    // 8. Split into segments
    val rawSegments = path.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
    val segments = mutableListOf<String>()
    
    // 9. Resolve dot segments, replace punctuation and collapse underscores
    for (seg in rawSegments) {
        // A ".." removes the last kept segment, or is dropped when nothing is kept yet, so a, b,
        // .., c becomes a, c and a path can never climb above its first segment.
        if (seg == "..") {
            if (segments.isNotEmpty()) segments.removeAt(segments.size - 1)
            continue
        }
        if (seg == ".") continue
        
        // Matches of PUNCT_REGEX and spaces become underscores, then runs collapse to one, so a
        // segment my  file turns into my__file and then my_file.
        val noPunct = seg.replace(PUNCT_REGEX, "_")
        val underscored = noPunct.replace(' ', '_')
        val normalized = underscored.replace(UNDERSCORES_REGEX, "_")
        
        segments.add(normalized)
    }
    
    return segments
}

/**
 * Decides whether two normalized segments name the same file: equal text, equal once underscores
 * are removed, or the same base name with html against no extension or jpg against jpeg. The test
 * is symmetric; photo.jpeg and photo.jpg match, while page.htm and page do not.
 */
fun isMatchingSegment(segA: String, segB: String): Boolean {
    if (segA == segB) return true
    
    // Check without underscores
    val noUnderscoreA = segA.replace("_", "")
    val noUnderscoreB = segB.replace("_", "")
    if (noUnderscoreA == noUnderscoreB) return true
    
    // Check equal base names with interchangeable extensions
    val nameA = noUnderscoreA.substringBeforeLast(".")
    val nameB = noUnderscoreB.substringBeforeLast(".")
    
    // Without a dot, substringBeforeLast returns the whole segment and the extension default is
    // empty, so page and page.html share base name page with extensions empty and html.
    val extA = noUnderscoreA.substringAfterLast(".", "")
    val extB = noUnderscoreB.substringAfterLast(".", "")
    
    if (nameA == nameB) {
        if (extA == "html" && extB == "") return true
        if (extA == "" && extB == "html") return true
        if (extA == "jpeg" && extB == "jpg") return true
        if (extA == "jpg" && extB == "jpeg") return true
    }
    
    return false
}

/**
 * Counts trailing segments that match pairwise, stopping at the first mismatch; for a = x, img,
 * logo.png and b = img, logo.png the result is 2. An empty list gives 0, since the range 1..0 is
 * empty.
 */
fun countMatchingSuffixSegments(a: List<String>, b: List<String>): Int {
    var matches = 0
    val minSize = minOf(a.size, b.size)
    for (i in 1..minSize) {
        val segA = a[a.size - i]
        val segB = b[b.size - i]
        if (isMatchingSegment(segA, segB)) {
            matches++
        } else {
            break
        }
    }
    return matches
}

private val DIACRITIC_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
private val PUNCT_REGEX = Regex("")
private val UNDERSCORES_REGEX = Regex("_+")

/**
 * Holds the content list, which is also handed to PackMap and rescanned by the single-HTML
 * fallback in get, and an optional map from original location strings to content.
 */
open class LoosePackMap(
    private val list: List<Content>,
    val locationMap: Map<String, Content>? = null
) : PackMap(list) {

    constructor(iterable: Iterable<Content>) : this(iterable.toList(), null)

    constructor(iterable: Iterable<Content>, locationMap: Map<String, Content>?) : this(iterable.toList(), locationMap)

    // Keyed by the request key built in get: cache holds found content, negativeCache holds keys
    // that matched nothing. ConcurrentHashMap rejects null values, so only non-null results are
    // ever stored.
    private val cache = ConcurrentHashMap<String, Content?>()
    private val negativeCache = ConcurrentHashMap.newKeySet<String>()

    // Full segmented path registry
    val nmap: Map<List<String>, Content>
    // Inverted index: leaf segment -> list of (full segments, Content) pairs
    private val leafIndex: Map<String, List<Pair<List<String>, Content>>>
    // Inverted index: base name leaf -> list of (full segments, Content) pairs
    private val baseNameIndex: Map<String, List<Pair<List<String>, Content>>>

    // For each content with segments, the exact segment list maps to it and overwrites an earlier
    // content with the same normalized path, while the underscore-free list is added with
    // putIfAbsent so the first content claiming it keeps it.
    init {
        val map = HashMap<List<String>, Content>()
        val leafMap = HashMap<String, MutableList<Pair<List<String>, Content>>>()
        val baseMap = HashMap<String, MutableList<Pair<List<String>, Content>>>()
        
        for (content in list) {
            val segments = normalizeAndSegment(content.path)
            if (segments.isNotEmpty()) {
                map[segments] = content
                
                // Also index without underscores for fallback
                val noUnderscores = segments.map { it.replace("_", "") }
                if (noUnderscores != segments) {
                    map.putIfAbsent(noUnderscores, content)
                }
                
                // Index entries keep the original segments, underscores included, so suffix
                // scoring later compares the stored paths.
                val entry = segments to content
                
                // Leaf segment indexing
                val leaf = segments.lastOrNull()
                if (leaf != null) {
                    leafMap.computeIfAbsent(leaf) { mutableListOf() }.add(entry)
                    val noUnderscoredLeaf = leaf.replace("_", "")
                    if (noUnderscoredLeaf != leaf) {
                        leafMap.computeIfAbsent(noUnderscoredLeaf) { mutableListOf() }.add(entry)
                    }
                    
                    // Base name leaf indexing
                    val baseName = leaf.substringBeforeLast(".")
                    // A leaf without a dot is its own base name; a leaf starting with a dot, such
                    // as .htaccess, has an empty base name and is left out of this index.
                    if (baseName.isNotEmpty()) {
                        baseMap.computeIfAbsent(baseName) { mutableListOf() }.add(entry)
                        val noUnderscoredBase = baseName.replace("_", "")
                        if (noUnderscoredBase != baseName) {
                            baseMap.computeIfAbsent(noUnderscoredBase) { mutableListOf() }.add(entry)
                        }
                    }
                }
            }
        }
        
        nmap = map
        leafIndex = leafMap
        baseNameIndex = baseMap
    }

    override fun get(path: String): Content? {
        return get(path, null)
    }

    fun get(path: String, rawPath: String? = null): Content? {
        // The retry uses a non-blank path, so this recursion ends after one step.
        if (path.trim().isBlank()) return get("index.html", rawPath)
        
        // 1. Fast direct location matching using original strings
        if (locationMap != null) {
            // The location map is consulted with the unnormalized strings, before any
            // normalization or caching.
            locationMap[path]?.let { return it }
        }
        if (rawPath != null && locationMap != null) {
            locationMap[rawPath]?.let { return it }
        }
        
        // 2. Direct relative matching via PackMap superclass
        super.get(path)?.let { return it }
        if (rawPath != null) {
            super.get(rawPath)?.let { return it }
        }
        
        // The key joins both strings when they differ so requests sharing a path but not a raw
        // form stay apart; the direct lookups above run on every call, and only then are the
        // negative set and the cache consulted.
        val cacheKey = if (rawPath != null && rawPath != path) "${path}||${rawPath}" else path
        if (negativeCache.contains(cacheKey)) return null
        
        // Check memo cache
        cache[cacheKey]?.let { return it }
        
        // 3. Normalize path requests
        val targetSegments = normalizeAndSegment(path)
        var foundMemMatch: Content? = null
        var matchType = "normalized path"
        
        // Try exact match in segmented nmap
        foundMemMatch = nmap[targetSegments]
        
        // Fallback: try looking up without underscores in segmented path nmap
        if (foundMemMatch == null) {
            // Pairs with init's underscore-free keys: a request for my_page.html reaches content
            // stored as mypage.html, while content stored as my_page.html is already keyed under
            // mypage.html.
            foundMemMatch = nmap[targetSegments.map { it.replace("_", "") }]
        }
        
        // 4. Suffix fallback with score ranking
        if (foundMemMatch == null) {
            // Candidates are gathered in stages; the underscore-free leaf adds to exact leaf hits,
            // but each later stage runs only while nothing has been found.
            val requestedLeaf = targetSegments.lastOrNull()
            val reqLeafNoUnderscores = requestedLeaf?.replace("_", "")
            val candidates = mutableListOf<Pair<List<String>, Content>>()
            
            if (requestedLeaf != null) {
                // 1. Check exactly matching leaf index
                leafIndex[requestedLeaf]?.let { candidates.addAll(it) }
                
                // 2. Check fallback underscore-free matching leaf index
                if (reqLeafNoUnderscores != null && reqLeafNoUnderscores != requestedLeaf) {
                    leafIndex[reqLeafNoUnderscores]?.let { candidates.addAll(it) }
                }
                
                // 3. Fallback index matches on extension alternatives if empty
                if (candidates.isEmpty()) {
                    val altExtLeafs = mutableListOf<String>()
                    if (requestedLeaf.endsWith(".html")) {
                        altExtLeafs.add(requestedLeaf.removeSuffix(""))
                    } else if (requestedLeaf.endsWith("")) {
                        altExtLeafs.add(requestedLeaf + "")
                    } else if (requestedLeaf.endsWith(".jpeg")) {
                        // The jpg/jpeg swap looks up photo.jpg for photo.jpeg and the reverse.
                        altExtLeafs.add(requestedLeaf.substringBeforeLast(".") + ".jpg")
                    } else if (requestedLeaf.endsWith(".jpg")) {
                        altExtLeafs.add(requestedLeaf.substringBeforeLast(".") + ".jpeg")
                    }
                    
                    for (altLeaf in altExtLeafs) {
                        leafIndex[altLeaf]?.let { candidates.addAll(it) }
                        val noUnd = altLeaf.replace("_", "")
                        if (noUnd != altLeaf) {
                            leafIndex[noUnd]?.let { candidates.addAll(it) }
                        }
                    }
                }
                
                // 4. Base name matching if candidates are still empty
                if (candidates.isEmpty() &&
                    (!requestedLeaf.contains('.') || path.contains("", ignoreCase = true) || path.contains("", ignoreCase = true))
                ) {
                    // Looks up the leaf's text before its last dot, both as is and
                    // underscore-free, in the base-name index.
                    val baseName = requestedLeaf.substringBeforeLast(".")
                    baseNameIndex[baseName]?.let { candidates.addAll(it) }
                    val noUnd = baseName.replace("_", "")
                    if (noUnd != baseName) {
                        baseNameIndex[noUnd]?.let { candidates.addAll(it) }
                    }
                }
                
                // 5. Generic filename heuristics
                if (candidates.isEmpty() && (requestedLeaf == "index.html" || requestedLeaf == "index.htm")) {
                    // Index requests try these names in list order and stop at the first name that
                    // yields entries.
                    val standardNames = listOf("default.html", "default.htm", "main.html", "", "home.html", "")
                    for (name in standardNames) {
                        leafIndex[name]?.let { candidates.addAll(it) }
                        if (candidates.isNotEmpty()) break
                    }
                    
                    // Single HTML heuristic
                    if (candidates.isEmpty()) {
                        val htmlFiles = list.filter { 
                            it.ext.equals("html", ignoreCase = true) || it.ext.equals("", ignoreCase = true) 
                        }
                        // Only a single qualifying content becomes a candidate; zero or several
                        // give none.
                        if (htmlFiles.size == 1) {
                            val only = htmlFiles[0]
                            candidates.add(normalizeAndSegment(only.path) to only)
                        }
                    }
                }
            }
            
            // The highest suffix count wins and ties go to the candidate whose segment count is
            // closer to the request; a strict comparison keeps the earlier one on equal distance.
            // With target docs, img, a.png, the candidate img, a.png scores 2 at distance 1, and
            // x, img, a.png scores 2 at distance 0 and wins. Score 0 never wins here.
            var bestScore = 0
            var closestMatch: Content? = null
            var bestLengthDiff = Int.MAX_VALUE
            
            for ((cSegs, cContent) in candidates) {
                val score = countMatchingSuffixSegments(cSegs, targetSegments)
                if (score > bestScore) {
                    bestScore = score
                    closestMatch = cContent
                    bestLengthDiff = kotlin.math.abs(cSegs.size - targetSegments.size)
                } else if (score == bestScore && score > 0) {
                    val diff = kotlin.math.abs(cSegs.size - targetSegments.size)
                    if (diff < bestLengthDiff) {
                        bestLengthDiff = diff
                        closestMatch = cContent
                    }
                }
            }
            
            // Reached when every candidate scored 0, such as default.html for an index.html
            // request or page.htm for page; the first candidate gathered is taken only under the
            // conditions below.
            if (closestMatch == null && candidates.isNotEmpty()) {
                if (requestedLeaf == "index.html" || requestedLeaf == "index.htm" || 
                    (requestedLeaf != null && !requestedLeaf.contains('.')) || 
                    (path.contains("", ignoreCase = true)) ) {
                    closestMatch = candidates[0].second
                }
            }
            
            if (closestMatch != null) {
                foundMemMatch = closestMatch
                // After that fallback bestScore is still 0, so the reason reads as a loose
                // candidate match.
                matchType = if (bestScore > 0) "suffix match score=$bestScore" else "loose candidate match"
            }
        }
        
        if (foundMemMatch != null) {
            // A later call with the same key returns at the cache check without reporting again;
            // plain normalized-path hits are reported too.
            cache[cacheKey] = foundMemMatch
            warnLooseMatch(path, foundMemMatch, matchType)
            return foundMemMatch
        }
        
        // 5. Negative cache entry
        negativeCache.add(cacheKey)
        return null
    }

    // Hook for subclass printing
    open fun warnLooseMatch(requested: String, matched: Content, reason: String) {
        // Implementation handled in subclass
    }
}
