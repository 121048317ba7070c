/*
 * Writes, appends to and opens password-protected packs made of a 104-byte plaintext header
 * followed by an encrypted BinaryPack body. Each operation gets a content key through
 * EncryptedPackHeader and builds an EncryptedSequence from it. It then routes BinaryPack's own
 * streaming writer or reader through encrypting or decrypting wrappers, so plaintext is never held
 * whole in memory. create and append wrap the byte-level variants to give a percentage clamped to
 * 0–100.
 */
package r3.pack

import java.io.File
import java.io.IOException
import java.io.OutputStream

import r3.content.Content
import r3.encryption.EncryptedContinuousOutputStream
import r3.encryption.EncryptedSink
import r3.encryption.EncryptedSource
import r3.math.EncryptedSequence
import r3.source.FileSink
import r3.source.FileSource
import r3.source.Sink
import r3.source.Source

/**
 * 加密二进制格式文件包操作对象（EPK2 格式）。
 * 基于流式加解密，避免将明文完整加载入内存或写入磁盘。
 */
object EncryptedPack {
    fun isEncryptedPack(source: Source): Boolean = EncryptedPackHeader.isEncryptedPack(source)

    /**
     * 完整加密流程。对接 EncryptedContinuousOutputStream 和 EncryptedSequence 的底层交互。
     */
    @Throws(Exception::class)
    fun createWithProgress(
        content: Iterable<Content>,
        password: String,
        sink: Sink,
        bufferSize: Int = 512 * 1024,
        iterations: Int = EncryptedPackHeader.DEFAULT_ITERATIONS,
        onProgress: (processedBytes: Long, totalBytes: Long, contentPath: String) -> Unit = { _, _, _ -> }
    ) {
        // A new header is built from the password and the key-derivation iteration count; its
        // contentKey seeds the cipher sequence used for the whole body.
        val header = EncryptedPackHeader.create(password, iterations)

        // 构造底层加密序列
        EncryptedSequence.createSequence(header.contentKey).use { sequence ->
            // 构造加密输出流。提供 EncryptedSink 的效果，我们在此对装饰器进行手工包装
            val headerAndEncryptedSink = object : Sink {
                // Each stream opened here writes the header bytes unencrypted first. It then wraps
                // the stream so everything after is encrypted, with sequence positions counted
                // from zero at the end of the header.
                override fun createOutputStream(): OutputStream {
                    val stream = sink.createOutputStream()
                    try {
                        // 1. 首先写入明文 header
                        stream.write(header.headerBytes)
                    } catch (e: Throwable) {
                        // If writing the header fails, the raw stream is closed, any close error
                        // is ignored, and the original failure is rethrown.
                        try {
                            stream.close()
                        } catch (_: Throwable) {
                        }
                        throw e
                    }
                    // 2. 构造连续加密输出流包裹该输出流（起始偏移 0）
                    return EncryptedContinuousOutputStream(sequence, stream, 0L, false)
                }
            }

            // 执行标准 BinaryPack 流式写入
            BinaryPack.createWithProgress(
                content = content,
                sink = headerAndEncryptedSink,
                bufferSize = bufferSize,
                onProgress = onProgress
            )
        }
    }

    /**
     * 带有百分比 (Int) 进度回调的简化接口。
     */
    @Throws(Exception::class)
    fun create(
        content: Iterable<Content>,
        password: String,
        sink: Sink,
        iterations: Int = EncryptedPackHeader.DEFAULT_ITERATIONS,
        progress: (Int) -> Unit = {}
    ) {
        // The content is collected once, so its size is known for the fallback and the same
        // entries are handed to the writer.
        val list = content as? Collection<Content> ?: content.toList()
        val totalCount = list.size.toDouble()
        var processed = 0
        createWithProgress(
            content = list,
            password = password,
            sink = sink,
            iterations = iterations
        ) { processedBytes, totalBytes, _ ->
            if (totalBytes > 0L) {
                // With 250 of 1000 bytes processed this gives 25; clamping keeps any overshoot
                // within 0 to 100.
                val percent = ((processedBytes.toDouble() / totalBytes.toDouble()) * 100.0).toInt()
                progress(percent.coerceIn(0, 100))
            } else {
                // 如果字节流中总大小未知，退回到条目级别进度
                processed += 1
                if (totalCount > 0) {
                    progress(((processed.toDouble() / totalCount) * 100.0).toInt().coerceIn(0, 100))
                }
            }
        }
    }

    /**
     * 向已有的 EPK2 文件末尾追加加密内容。
     */
    @Throws(Exception::class)
    fun appendWithProgress(
        content: Iterable<Content>,
        password: String,
        targetFile: File,
        bufferSize: Int = 512 * 1024,
        onProgress: (processedBytes: Long, totalBytes: Long, contentPath: String) -> Unit = { _, _, _ -> }
    ) {
        if (!targetFile.exists()) {
            throw IOException("Target file does not exist: ${targetFile.path}")
        }
        val fileLength = targetFile.length()
        // EPK2 头部占 104 字节
        if (fileLength < EncryptedPackHeader.HEADER_SIZE) {
            throw IOException("Target file is too small to contain an EPK2 header: ${targetFile.path}")
        }
        // Reading the header with the password recovers the same contentKey that was used when the
        // file was created.
        val header = EncryptedPackHeader.read(FileSource(targetFile), password)
        // The body length becomes the starting cipher position: a 1104-byte file resumes at 1000,
        // continuing the sequence where the existing ciphertext ended.
        val encryptedLength = fileLength - EncryptedPackHeader.HEADER_SIZE

        EncryptedSequence.createSequence(header.contentKey).use { sequence ->
            // 以追加模式写入，加密位置从已有密文的末尾继续
            val encryptedSink = EncryptedSink(sequence, FileSink(targetFile, true), encryptedLength)
            BinaryPack.appendWithProgress(content, encryptedSink, bufferSize, onProgress)
        }
    }

    /**
     * 带有百分比 (Int) 进度回调的追加接口。
     */
    @Throws(Exception::class)
    fun append(
        content: Iterable<Content>,
        password: String,
        targetFile: File,
        progress: (Int) -> Unit = {}
    ) {
        // Uses the same percentage mapping as create, with the buffer size passed explicitly.
        val list = content as? Collection<Content> ?: content.toList()
        val totalCount = list.size.toDouble()
        var processed = 0
        appendWithProgress(list, password, targetFile, 512 * 1024) { processedBytes, totalBytes, _ ->
            if (totalBytes > 0L) {
                val percent = ((processedBytes.toDouble() / totalBytes.toDouble()) * 100.0).toInt()
                progress(percent.coerceIn(0, 100))
            } else {
                // 如果字节流中总大小未知，退回到条目级别进度
                processed += 1
                if (totalCount > 0) {
                    progress(((processed.toDouble() / totalCount) * 100.0).toInt().coerceIn(0, 100))
                }
            }
        }
    }

    /**
     * 打开与读取 EPK2 文件。
     * 返回一个以 EncryptedSource 封装的 BinaryPack 进行展开。
     */
    fun open(source: Source, password: String): EncryptedBinaryPack {
        val header = EncryptedPackHeader.read(source, password)
        val sequence = EncryptedSequence.createSequence(header.contentKey)

        // 跳过 104 字节明文头部，挂载到加密序列下
        val bodySource = OffsetSource(source, EncryptedPackHeader.HEADER_SIZE.toLong())
        val encryptedSource = EncryptedSource(sequence, bodySource)
        // If building the pack fails, the encrypted source is closed here; on success the returned
        // pack owns it and releases it in close.
        return try {
            EncryptedBinaryPack(encryptedSource)
        } catch (e: Throwable) {
            encryptedSource.close()
            throw e
        }
    }
}
