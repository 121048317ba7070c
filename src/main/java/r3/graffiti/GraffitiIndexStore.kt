/*
 * Keeps three binary index files under graffitiDir (metadata records, deleted keys, and ignored
 * identity and content keys) plus a quota properties file, loading them into caches the caller
 * owns and writing them back. When an index cannot be loaded, each loader reads a one-file-per-key
 * directory instead, rebuilds the index from it and removes the directory. Full saves write a .tmp
 * file and swap it in through replaceFileAtomically, while the append methods add one record to
 * the existing file and fall back to a full save when that file is absent. Metadata loading counts
 * superseded, deleted or truncated records into uncompactedDeletes, and saveMetaIndex resets that
 * counter once it has rewritten the file. exportMessages and importPack move metadata, content and
 * author peers through a BinaryPack, and import checks signatures and content hashes before
 * passing data to GraffitiP2P.
 */
package r3.graffiti

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import r3.content.BinaryContent
import r3.content.Content
import r3.encryption.constantTimeEquals
import r3.io.consistentFile
import r3.io.log
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.hash256
import r3.pack.BinaryPack
import r3.pke.EncryptedMetaKey
import r3.pke.IdentityKey
import r3.pke.Peer
import r3.pke.getName
import r3.source.BinarySource
import r3.source.FileSink
import r3.source.FileSource
import r3.source.Source

/* Persistent graffiti storage housekeeping: compact meta/deleted/ignored indexes, import/export portable packs, and manage the on-disk storage quota. */
class GraffitiIndexStore(
    val graffitiDir: File
) {
    /**
     * meta.idx layout: int magic, short version, then records of long timestamp, int length and
     * serialized metadata bytes; when the file is read, a later record for a key replaces an
     * earlier one.
     */
    val metaIndexFile = File(graffitiDir, "meta.idx")
    /**
     * Holds a copy of meta.idx taken just before each full save; loadMetaIndex reads it only when
     * meta.idx is missing or fails to load.
     */
    val metaIndexBakFile = File(graffitiDir, "meta.idx.bak")
    /**
     * deleted.idx layout: the 6-byte header followed by raw 32-byte keys with no count, so an
     * append only has to write the key bytes.
     */
    val deletedIndexFile = File(graffitiDir, "deleted.idx")
    /**
     * ignored.idx layout: header, an int count and that many 32-byte identity keys, then an int
     * count and that many 32-byte content keys; because of the counts, this file is only ever
     * rewritten whole.
     */
    val ignoredIndexFile = File(graffitiDir, "ignored.idx")

    /* Single format version shared by meta.idx, deleted.idx, ignored.idx. A file that fails
       its magic or version check is treated as missing. */
    companion object {
        const val MAGIC_META_INDEX = 0x47524D49
        const val MAGIC_DELETED_INDEX = 0x47524449
        const val MAGIC_IGNORED_INDEX = 0x47524949
        const val INDEX_VERSION: Short = 1
        // Upper bound for a meta record's length field; readMetaIndexStream treats any length
        // outside 1..this value as corruption before it allocates the buffer.
        const val MAX_META_ENTRY_BYTES = 10 * 1024 * 1024
        const val META_INDEX_COMPACT_THRESHOLD = 100
    }

    /**
     * Each index file has its own lock, which serializes load, save and append on that file. JVM
     * monitors are reentrant, so a save can run from inside a load or append that already holds
     * the same lock.
     */
    private val metaIndexLock = Any()
    private val deletedIndexLock = Any()
    private val ignoredIndexLock = Any()

    /**
     * Moves a fully written temp file over the target. It tries an atomic replacing move first,
     * then a plain replacing move, and as a last resort copies the file and deletes the temp.
     * Exceptions from that final copy reach the caller's catch block.
     */
    private fun replaceFileAtomically(tmpFile: File, targetFile: File) {
        try {
            Files.move(
                tmpFile.toPath(),
                targetFile.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE
            )
        } catch (e: Exception) {
            try {
                Files.move(tmpFile.toPath(), targetFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
            } catch (e2: Exception) {
                tmpFile.copyTo(targetFile, overwrite = true, bufferSize = 524288)
                tmpFile.delete()
            }
        }
    }

    /**
     * Java Properties file that holds a single quotaBytes key.
     */
    private val quotaFile = File(graffitiDir, "quota.properties")
    /**
     * These directories hold one file per key, named by the key's string form; each loadOrMigrate
     * method reads its directory only when the matching index cannot be loaded, then deletes the
     * directory.
     */
    private val legacyMetaDir = File(graffitiDir, "meta")
    private val legacyDeletedDir = File(graffitiDir, "deleted")
    private val legacyIgnoredIdentitiesDir = File(graffitiDir, "ignored_identities")
    private val legacyIgnoredContentDir = File(graffitiDir, "ignored_content")

    /**
     * Returns defaultQuota when the file is absent or unreadable, or when quotaBytes is missing or
     * not a valid long; for example, quotaBytes=abc gives defaultQuota.
     */
    fun loadQuota(defaultQuota: Long): Long {
        if (!quotaFile.exists()) return defaultQuota
        return try {
            val props = Properties()
            quotaFile.inputStream().use { props.load(it) }
            val quota = props.getProperty("quotaBytes", defaultQuota.toString()).toLongOrNull() ?: defaultQuota
            log("Loaded storage quota: $quota bytes")
            quota
        } catch (e: Exception) {
            log("Failed to load quota: ${e.message}")
            defaultQuota
        }
    }

    /**
     * Overwrites the whole properties file in place with no temp file, and IO errors propagate to
     * the caller instead of being logged.
     */
    fun saveQuota(bytes: Long) {
        val props = Properties()
        props.setProperty("quotaBytes", bytes.toString())
        quotaFile.outputStream().use { props.store(it, "Storage Quota Setting") }
        log("Storage quota set to $bytes bytes")
    }

    /**
     * Fills deletedCache from deleted.idx, and otherwise from the per-key directory. It should run
     * before loadOrMigrateMeta, because metadata loading drops every entry whose key is already in
     * deletedCache.
     */
    fun loadOrMigrateDeleted(deletedCache: MutableSet<EncryptedMetaKey>) {
        if (loadDeletedIndex(deletedCache)) return
        if (legacyDeletedDir.exists()) {
            // A file whose name throws during key construction is skipped on its own and does not
            // abort the migration.
            legacyDeletedDir.listFiles { f -> f.isFile }?.forEach { f ->
                runCatching { deletedCache.add(EncryptedMetaKey(f.name)) }
            }
            // The index is written before the directory is removed, and the directory stays when
            // the write fails, so the keys move from the directory into deleted.idx.
            if (saveDeletedIndex(deletedCache)) legacyDeletedDir.deleteRecursively()
        }
    }

    /**
     * Returns false when the file is missing, has a wrong magic or version, or fails to read,
     * which sends the caller to directory migration. Keys added before a failure stay in
     * deletedCache.
     */
    private fun loadDeletedIndex(deletedCache: MutableSet<EncryptedMetaKey>): Boolean = synchronized(deletedIndexLock) {
        if (!deletedIndexFile.exists()) return@synchronized false
        try {
            DataInputStream(BufferedInputStream(FileInputStream(deletedIndexFile), 524288)).use { input ->
                if (input.readInt() != MAGIC_DELETED_INDEX) throw IOException("Invalid deleted.idx magic")
                val version = input.readShort()
                if (version != INDEX_VERSION) throw IOException("Unsupported deleted.idx version: $version")
                val key = ByteArray(32)
                try {
                    while (true) {
                        // Reading a single byte first tells a clean end of file (read returns -1)
                        // apart from a partial key. For example, the header plus 70 bytes gives
                        // two keys, and the last 6 bytes raise an EOFException that is caught
                        // below.
                        val firstByte = input.read()
                        if (firstByte < 0) break
                        key[0] = firstByte.toByte()
                        input.readFully(key, 1, 31)
                        // copyOf is needed because the same key buffer is reused on every
                        // iteration.
                        deletedCache.add(EncryptedMetaKey(key.copyOf()))
                    }
                } catch (e: EOFException) {
                    // A truncated trailing key is ignored
                }
            }
            true
        } catch (th: Throwable) {
            log("Failed to load deleted.idx, rebuilding from directory: ${th.message}")
            false
        }
    }

    /**
     * Rewrites the whole index from the set, in the set's iteration order, through
     * deleted.idx.tmp. Failures are logged and return false.
     */
    fun saveDeletedIndex(deletedCache: Set<EncryptedMetaKey>): Boolean {
        return synchronized(deletedIndexLock) {
            try {
                val tmpFile = File(graffitiDir, "deleted.idx.tmp")
                DataOutputStream(BufferedOutputStream(FileOutputStream(tmpFile), 524288)).use { output ->
                    output.writeInt(MAGIC_DELETED_INDEX)
                    output.writeShort(INDEX_VERSION.toInt())
                    deletedCache.forEach { key -> output.write(key.arr) }
                }
                replaceFileAtomically(tmpFile, deletedIndexFile)
                true
            } catch (th: Throwable) {
                log("Failed to save deleted.idx: ${th.message}")
                false
            }
        }
    }

    /**
     * Appends one 32-byte key to the file. If the file does not exist yet, it writes the full
     * index from deletedCache instead, so the caller must already have added key to deletedCache
     * for it to persist. Appending the same key twice leaves a duplicate record, which loading
     * into the set collapses.
     */
    fun appendDeletedIndex(key: EncryptedMetaKey, deletedCache: Set<EncryptedMetaKey>) {
        synchronized(deletedIndexLock) {
            if (!deletedIndexFile.exists()) {
                saveDeletedIndex(deletedCache)
                return
            }
            try {
                FileOutputStream(deletedIndexFile, true).use { it.write(key.arr) }
            } catch (th: Throwable) {
                log("Failed to append to deleted.idx: ${th.message}")
            }
        }
    }

    /**
     * Each directory migrates into its own cache, and the index is written once, only if at least
     * one of the two directories existed.
     */
    fun loadOrMigrateIgnored(ignoredIdentitiesCache: MutableSet<IdentityKey>, ignoredContentCache: MutableSet<EncryptedMetaKey>) {
        if (loadIgnoredIndex(ignoredIdentitiesCache, ignoredContentCache)) return
        var migrated = false
        if (legacyIgnoredIdentitiesDir.exists()) {
            legacyIgnoredIdentitiesDir.listFiles { f -> f.isFile }?.forEach { f ->
                runCatching { ignoredIdentitiesCache.add(IdentityKey(f.name)) }
            }
            migrated = true
        }
        if (legacyIgnoredContentDir.exists()) {
            legacyIgnoredContentDir.listFiles { f -> f.isFile }?.forEach { f ->
                runCatching { ignoredContentCache.add(EncryptedMetaKey(f.name)) }
            }
            migrated = true
        }
        // The directories go only once the index holds their keys, so a failed save or a stop
        // before it leaves them for the next start to migrate again.
        if (migrated && saveIgnoredIndex(ignoredIdentitiesCache, ignoredContentCache)) {
            legacyIgnoredIdentitiesDir.deleteRecursively()
            legacyIgnoredContentDir.deleteRecursively()
        }
    }

    /**
     * Unlike deleted.idx, a short file fails the whole load: readFully hits end of file inside a
     * counted section, the Throwable catch returns false, and keys already added stay in the
     * caches.
     */
    private fun loadIgnoredIndex(ignoredIdentitiesCache: MutableSet<IdentityKey>, ignoredContentCache: MutableSet<EncryptedMetaKey>): Boolean = synchronized(ignoredIndexLock) {
        if (!ignoredIndexFile.exists()) return@synchronized false
        try {
            DataInputStream(BufferedInputStream(FileInputStream(ignoredIndexFile), 524288)).use { input ->
                if (input.readInt() != MAGIC_IGNORED_INDEX) throw IOException("Invalid ignored.idx magic")
                val version = input.readShort()
                if (version != INDEX_VERSION) throw IOException("Unsupported ignored.idx version: $version")
                val keyBytes = ByteArray(32)
                // The count is read as a signed int; a negative count makes repeat run zero times.
                repeat(input.readInt()) {
                    input.readFully(keyBytes)
                    ignoredIdentitiesCache.add(IdentityKey(keyBytes.copyOf()))
                }
                repeat(input.readInt()) {
                    input.readFully(keyBytes)
                    ignoredContentCache.add(EncryptedMetaKey(keyBytes.copyOf()))
                }
            }
            true
        } catch (th: Throwable) {
            log("Failed to load ignored.idx: ${th.message}")
            false
        }
    }

    /**
     * Each count is taken from the same toList snapshot whose keys follow it, so the count written
     * always equals the number of keys written after it. Failures are logged and return false.
     */
    fun saveIgnoredIndex(ignoredIdentitiesCache: Set<IdentityKey>, ignoredContentCache: Set<EncryptedMetaKey>): Boolean {
        return synchronized(ignoredIndexLock) {
            try {
                val tmpFile = File(graffitiDir, "ignored.idx.tmp")
                DataOutputStream(BufferedOutputStream(FileOutputStream(tmpFile), 524288)).use { output ->
                    output.writeInt(MAGIC_IGNORED_INDEX)
                    output.writeShort(INDEX_VERSION.toInt())
                    ignoredIdentitiesCache.toList().also { keys ->
                        output.writeInt(keys.size)
                        keys.forEach { output.write(it.arr) }
                    }
                    ignoredContentCache.toList().also { keys ->
                        output.writeInt(keys.size)
                        keys.forEach { output.write(it.arr) }
                    }
                }
                replaceFileAtomically(tmpFile, ignoredIndexFile)
                true
            } catch (th: Throwable) {
                log("Failed to save ignored.idx: ${th.message}")
                false
            }
        }
    }

    /**
     * If neither meta.idx nor its backup loads, the caches are first cleared of any partial
     * entries. They are then rebuilt from the per-key directory, using each file's modification
     * time as the entry's timestamp.
     */
    fun loadOrMigrateMeta(
        metaCache: ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: ConcurrentHashMap<EncryptedMetaKey, Long>,
        deletedCache: MutableSet<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ) {
        if (loadMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)) return
        metaCache.clear()
        metaTimeCache.clear()
        if (!legacyMetaDir.exists()) return

        legacyMetaDir.listFiles { f -> f.isFile }?.forEach { f ->
            runCatching {
                // Each directory file holds one serialized EncryptedContentMetaData; a read
                // failure skips only that file.
                f.toDataInputStream().use { input ->
                    val meta = EncryptedContentMetaData.read(input)
                    if (!deletedCache.contains(meta.key)) {
                        metaCache[meta.key] = meta
                        metaTimeCache[meta.key] = f.lastModified()
                    }
                }
            }
        }
        saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
        legacyMetaDir.deleteRecursively()
    }

    /**
     * Replays records in file order into the caches, so the last record for a key wins.
     * filteredOut counts records that were superseded, already deleted, or truncated at the end;
     * records that fail to parse are not counted. For example, records A, B, A and then a deleted
     * C leave A and B cached with filteredOut at 2.
     */
    private fun readMetaIndexStream(
        file: File,
        metaCache: ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: ConcurrentHashMap<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ): Boolean {
        if (!file.exists()) return false

        var filteredOut = 0
        val success = try {
            DataInputStream(BufferedInputStream(FileInputStream(file), 524288)).use { input ->
                if (input.readInt() != MAGIC_META_INDEX) throw IOException("Invalid meta.idx magic")
                val version = input.readShort()
                if (version != INDEX_VERSION) throw IOException("Unsupported meta.idx version: $version")

                // The loop ends cleanly only when end of file falls exactly on a record boundary,
                // that is, while reading a timestamp.
                while (true) {
                    val timestamp = try {
                        input.readLong()
                    } catch (e: EOFException) {
                        break
                    }
                    val bytes = try {
                        val length = input.readInt()
                        // This IOException is not an EOFException, so it escapes the inner catch
                        // and fails the whole stream through the outer catch. Entries already put
                        // into the caches remain there, and loadMetaIndex then reads the backup on
                        // top of them.
                        if (length !in 1..MAX_META_ENTRY_BYTES) throw IOException("Invalid meta entry length in meta.idx: $length")

                        val entryBytes = ByteArray(length)
                        input.readFully(entryBytes)
                        entryBytes
                    } catch (e: EOFException) {
                        // A truncated trailing entry counts as one entry left for compaction
                        filteredOut++
                        break
                    }
                    // An unreadable entry is skipped without failing the whole index
                    runCatching {
                        bytes.toDataInputStream().use { metaInput ->
                            val meta = EncryptedContentMetaData.read(metaInput)
                            if (deletedCache.contains(meta.key)) {
                                filteredOut++
                            } else {
                                val old = metaCache.put(meta.key, meta)
                                // A key seen before means its earlier record is dead weight in the
                                // file.
                                if (old != null) filteredOut++
                                metaTimeCache[meta.key] = timestamp
                            }
                        }
                    }
                }
            }
            true
        } catch (th: Throwable) {
            log("Failed to load meta index from ${file.name}: ${th.message}")
            false
        }

        // With 100 or more dead records the file is rewritten at once, which also resets the
        // counter; with fewer, the counter is set to the count rather than added to. For example,
        // 150 triggers a rewrite and 40 sets uncompactedDeletes to 40.
        if (success) {
            if (filteredOut >= META_INDEX_COMPACT_THRESHOLD) {
                saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
            } else if (filteredOut > 0) {
                uncompactedDeletes.set(filteredOut)
            }
        }
        return success
    }

    /**
     * Tries meta.idx and then meta.idx.bak, both into the same caches. When the backup succeeds,
     * meta.idx is rewritten from the recovered caches right away. The nested saveMetaIndex calls
     * re-enter metaIndexLock, which this method already holds.
     */
    private fun loadMetaIndex(
        metaCache: ConcurrentHashMap<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: ConcurrentHashMap<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ): Boolean = synchronized(metaIndexLock) {
        if (readMetaIndexStream(metaIndexFile, metaCache, metaTimeCache, deletedCache, uncompactedDeletes)) return@synchronized true
        
        if (readMetaIndexStream(metaIndexBakFile, metaCache, metaTimeCache, deletedCache, uncompactedDeletes)) {
            log("Recovered metadata from meta.idx.bak")
            saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
            return@synchronized true
        }
        
        false
    }

    /**
     * Writes the non-deleted entries sorted by ascending timestamp, so the file order matches time
     * order. Only on success is uncompactedDeletes reset to 0; on failure the error is just logged
     * and the counter keeps its value.
     */
    fun saveMetaIndex(
        metaCache: Map<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: Map<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ) {
        synchronized(metaIndexLock) {
            try {
                val tmpFile = File(graffitiDir, "meta.idx.tmp")
                val sorted = metaCache.entries.filter { !deletedCache.contains(it.key) }.sortedBy { metaTimeCache[it.key] ?: 0L }
                DataOutputStream(BufferedOutputStream(FileOutputStream(tmpFile), 524288)).use { output ->
                    output.writeInt(MAGIC_META_INDEX)
                    output.writeShort(INDEX_VERSION.toInt())
                    sorted.forEach { entry ->
                        val key = entry.key
                        val meta = entry.value
                        // An entry missing from metaTimeCache sorts first as 0L but is written
                        // with the current time, so it carries that time after the next load.
                        val timestamp = metaTimeCache[key] ?: System.currentTimeMillis()
                        val bytes = meta.serialize()
                        output.writeLong(timestamp)
                        output.writeInt(bytes.size)
                        output.write(bytes)
                    }
                }
                
                // The backup is taken after the temp file is fully written and before the swap, so
                // meta.idx.bak holds the index as it was before this save. A failed copy is
                // ignored.
                if (metaIndexFile.exists()) {
                    runCatching { metaIndexFile.copyTo(metaIndexBakFile, overwrite = true) }
                }
                replaceFileAtomically(tmpFile, metaIndexFile)
                uncompactedDeletes.set(0)
            } catch (th: Throwable) {
                log("Failed to save meta.idx: ${th.message}")
            }
        }
    }

    /**
     * Appends one record in the meta.idx format; serializedBytes lets the caller pass bytes it has
     * already serialized. If meta.idx is missing, it writes a full index from the caches instead,
     * so eMeta must already be in metaCache to persist. Re-appending a key leaves an older record,
     * which the next load counts in filteredOut.
     */
    fun appendMetaIndex(
        eMeta: EncryptedContentMetaData,
        timestamp: Long,
        serializedBytes: ByteArray?,
        metaCache: Map<EncryptedMetaKey, EncryptedContentMetaData>,
        metaTimeCache: Map<EncryptedMetaKey, Long>,
        deletedCache: Set<EncryptedMetaKey>,
        uncompactedDeletes: AtomicInteger
    ) {
        synchronized(metaIndexLock) {
            if (!metaIndexFile.exists()) {
                saveMetaIndex(metaCache, metaTimeCache, deletedCache, uncompactedDeletes)
                return
            }
            try {
                val bytes = serializedBytes ?: eMeta.serialize()
                DataOutputStream(BufferedOutputStream(FileOutputStream(metaIndexFile, true), 524288)).use { out ->
                    out.writeLong(timestamp)
                    out.writeInt(bytes.size)
                    out.write(bytes)
                }
            } catch (th: Throwable) {
                log("Failed to append to meta.idx: ${th.message}")
            }
        }
    }

    /**
     * For each key that has metadata, adds a meta/<key> entry, a content/<key> entry from the
     * content file or from the small-content bytes, and a peer/<author> entry once per author.
     * Returns the number of keys with metadata, including those for which no content or peer was
     * found.
     */
    fun exportMessages(p2p: GraffitiP2P, keys: Collection<EncryptedMetaKey>, destinationFile: File): Int {
        val contents = mutableListOf<Content>()
        var count = 0
        val authors = mutableSetOf<Any>()

        for (key in keys) {
            val meta = p2p.getMetaByKey(key) ?: continue
            val timestamp = p2p.getMetaTimeByKey(key) ?: System.currentTimeMillis()

            val metaBytes = meta.serialize()
            // This anonymous Content reads from a BinarySource over the serialized bytes, and its
            // lastModified carries the metadata timestamp, which importPack later reuses.
            contents.add(object : Content, Source by BinarySource(metaBytes) {
                override val path = "meta/$key"
                override val ext = "meta"
                override val length = metaBytes.size.toLong()
                override val lastModified = timestamp
            })

            val contentFile = consistentFile(File(p2p.contentDir, key.toString()))
            // When the content file is absent or empty, getSmallContentBytes is used as the
            // fallback.
            if (contentFile.exists() && contentFile.length() > 0L) {
                contents.add(object : Content, Source by FileSource(contentFile) {
                    override val path = "content/$key"
                    override val ext = "content"
                    override val length = contentFile.length()
                    override val lastModified = contentFile.lastModified()

                    override fun createInputStream(): InputStream = FileInputStream(contentFile)
                })
            } else {
                val smallContentBytes = p2p.getSmallContentBytes(key)
                if (smallContentBytes != null && smallContentBytes.isNotEmpty()) {
                    contents.add(BinaryContent(smallContentBytes, "content/$key", "content"))
                }
            }

            // authors.add returns true only the first time an author is seen, so each author's
            // peer record appears once per pack.
            if (authors.add(meta.author)) {
                var peer = p2p.getPeerByKey(meta.author)
                if (peer == null) {
                    // Falls back to the local identities, so messages written by this node's own
                    // identities still get a peer record.
                    peer = p2p.listIdentities().firstOrNull { it.asPeer().key == meta.author }?.asPeer()
                }
                if (peer != null) {
                    val peerBytes = peer.serialize()
                    contents.add(BinaryContent(peerBytes, "peer/${meta.author}", "peer"))
                }
            }
            count++
        }
        // When no key had metadata, the method returns without creating the destination file.
        if (contents.isEmpty()) return 0
        destinationFile.parentFile?.mkdirs()
        val sink = FileSink(destinationFile, false)
        BinaryPack.create(contents, sink)
        return count
    }

    /**
     * Works in three passes: peer entries first, so that authors are known for the signature
     * checks; then meta/ and content/ entries indexed by key; then each meta key in turn. Returns
     * the counts of imported messages, skipped messages and newly saved peers.
     */
    fun importPack(p2p: GraffitiP2P, source: Source): GraffitiP2P.ImportResult {
        // The whole pack is listed into memory once because it is iterated twice.
        val contents = BinaryPack.open(source).toList()
        var peersImported = 0
        for (content in contents) {
            if (content.path.startsWith("peer/")) {
                try {
                    val peer = content.createInputStream().use {
                        Peer.read(DataInputStream(it))
                    }
                    // A peer that is already known is never overwritten.
                    if (p2p.getPeerByKey(peer.key) == null) {
                        p2p.savePeer(peer)
                        peersImported++
                    }
                } catch (e: Exception) {
                    log("Failed to import peer entry ${content.path}: ${e.message}")
                }
            }
        }

        val metaFiles = LinkedHashMap<EncryptedMetaKey, Content>()
        val contentFiles = LinkedHashMap<EncryptedMetaKey, Content>()
        for (content in contents) {
            if (content.path.startsWith("meta/")) {
                val keyStr = content.path.removePrefix("meta/")
                try {
                    // A path whose key string fails to parse is dropped silently; for a duplicate
                    // key, the later entry replaces the value while the key keeps its first
                    // position.
                    metaFiles[EncryptedMetaKey(keyStr)] = content
                } catch (_: Exception) {
                }
            } else if (content.path.startsWith("content/")) {
                val keyStr = content.path.removePrefix("content/")
                try {
                    contentFiles[EncryptedMetaKey(keyStr)] = content
                } catch (_: Exception) {
                }
            }
        }

        var importedCount = 0
        var skippedCount = 0
        val importedKeys = mutableListOf<EncryptedMetaKey>()

        // Only keys that have a meta/ entry are processed; a content/ entry without matching meta
        // is ignored.
        for ((key, metaFile) in metaFiles) {
            if (p2p.isMessageDeleted(key)) {
                skippedCount++
                continue
            }

            val contentFile = consistentFile(File(p2p.contentDir, key.toString()))
            val contentEntry = contentFiles[key]

            val hasMeta = p2p.getMetaByKey(key) != null
            val hasContent = p2p.hasContent(key)

            // Skips a message that is already complete: its metadata is known and its content is
            // either present locally or not in the pack. Known metadata with missing local content
            // and a content entry in the pack goes on to a content-only import.
            if (hasMeta && (hasContent || contentEntry == null)) {
                skippedCount++
                continue
            }

            var eMeta: EncryptedContentMetaData? = p2p.getMetaByKey(key)
            var serializedBytes: ByteArray? = null
            if (eMeta == null) {
                try {
                    val bytes = metaFile.createInputStream().use { it.readBytes() }
                    eMeta = DataInputStream(ByteArrayInputStream(bytes)).use {
                        EncryptedContentMetaData.read(it)
                    }
                    // The key inside the metadata must match the key in the entry path, otherwise
                    // a valid record could be filed under a different key.
                    if (eMeta.key != key) {
                        log("Key mismatch for portable meta: expected $key but got ${eMeta.key}")
                        skippedCount++
                        continue
                    }
                    var author = p2p.getPeerByKey(eMeta.author)
                    if (author == null) {
                        author = p2p.getIdentityByKey(IdentityKey(eMeta.author.arr))?.asPeer()
                    }
                    // The signature is checked against a known peer or, failing that, a local
                    // identity; if no author is found, the entry is rejected.
                    if (author == null || !eMeta.verify(author)) {
                        log("Rejecting portable meta $key: missing or invalid author signature for ${getName(eMeta.author)}")
                        skippedCount++
                        continue
                    }
                    // The original bytes are kept, so the stored metadata is byte-for-byte what
                    // was verified.
                    serializedBytes = bytes
                } catch (e: Exception) {
                    log("Failed to read portable meta for $key: ${e.message}")
                    skippedCount++
                    continue
                }
            }

            var contentWritten = false
            if (contentEntry != null && !hasContent) {
                // The content is copied to a temp file with a unique name first, so nothing
                // reaches contentDir before the checks pass.
                val tmpFile = File(p2p.tmpDir, "import_${UUID.randomUUID()}.tmp")
                try {
                    tmpFile.outputStream().buffered(524288).use { output ->
                        contentEntry.createInputStream().buffered(524288).use { input ->
                            input.copyTo(output, 524288)
                        }
                    }
                    val ourHash = FileSource(tmpFile).hash256()
                    // The hash of the received bytes must equal the contentKey from the metadata,
                    // compared in constant time.
                    val hashOk = constantTimeEquals(ourHash, eMeta.contentKey.arr)
                    val identity = p2p.getIdentityByKey(eMeta.recipient)
                    // If the recipient identity is held locally, the metadata is also decrypted
                    // and the file length must equal meta.length; otherwise the hash check alone
                    // decides. For example, a matching hash with no identity is accepted, while an
                    // identity present with a throwing decrypt is rejected.
                    val decryptOk = if (hashOk && identity != null) {
                        try {
                            val (meta, _) = eMeta.decrypt(identity)
                            tmpFile.length() == meta.length
                        } catch (_: Exception) {
                            false
                        }
                    } else {
                        hashOk
                    }
                    if (hashOk && decryptOk) {
                        // A rename that fails, for example across filesystems, falls back to copy
                        // and delete.
                        if (!tmpFile.renameTo(contentFile)) {
                            tmpFile.copyTo(contentFile, overwrite = true, bufferSize = 524288)
                            tmpFile.delete()
                        }
                        p2p.onImportedContentStored(key, contentFile)
                        contentWritten = true
                    } else {
                        log("Rejecting portable content for $key: hash or decryption check failed")
                        tmpFile.delete()
                        skippedCount++
                        continue
                    }
                } catch (e: Exception) {
                    tmpFile.delete()
                    log("Failed to write portable content for $key: ${e.message}")
                }
            }

            // A message counts as imported if new metadata was stored or content was written;
            // known metadata together with failed content counts as neither.
            if (!hasMeta && serializedBytes != null) {
                // The entry's lastModified comes from the export timestamp; a value of zero or
                // less falls back to the current time.
                val lastModified = metaFile.lastModified.takeIf { it > 0L } ?: System.currentTimeMillis()
                p2p.putImportedMeta(key, eMeta, lastModified, serializedBytes)
            } else if (!contentWritten) {
                continue
            }

            importedCount++
            importedKeys.add(key)
        }

        // Follow-up runs only when something was imported, and quota enforcement runs last so that
        // the newly stored content is included.
        if (importedKeys.isNotEmpty()) {
            p2p.triggerMetaWarmup(importedKeys)
            importedKeys.forEach { p2p.pushNewMessage(it) }
            p2p.checkAndEnforceQuota()
        }

        return GraffitiP2P.ImportResult(importedCount, skippedCount, peersImported)
    }

}
