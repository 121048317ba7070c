/*
 * Upgrades legacy .pack files to the BinaryPack format in place, either one file or one directory
 * at a time. convertFile streams a LegacyBinaryPack into a timestamped temporary file beside the
 * original. It then reopens that file to compare entry counts, and only after that moves it over
 * the original, optionally keeping the old file as .old. convertDirectory calls convertFile on
 * each .pack file, smallest first, printing status and forwarding progress thinned to steps of
 * ten. main runs the directory conversion from the command line.
 */
package r3.pack

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

import r3.source.FileSink
import r3.source.FileSource

/**
 * 二进制包自动平滑转换工具。
 */
object BinaryPackConverter {
    /**
     * 判断给定的本地文件是否已经是新格式的 BinaryPack。
     */
    fun isNewFormat(file: File): Boolean {
        // Files that are missing or shorter than four bytes are reported as not new, so they go on
        // to the legacy conversion path.
        if (!file.exists() || file.length() < 4) return false
        val source = FileSource(file)
        return BinaryPack.isNewFormat(source)
    }

    /**
     * 平滑转换单个本地 .pack 文件。
     * @param file 待转换的原 .pack 文件。
     * @param keepBackup 是否在同一目录下保留一个带 .old 后缀的备份文件。
     * @param progress 进度回调（0~100）。
     * @return 转换了返回 true；如果本来已经是新格式，返回 false。
     */
    @Throws(IOException::class)
    fun convertFile(
        file: File,
        keepBackup: Boolean = false,
        progress: (Int) -> Unit = {}
    ): Boolean {
        // Returns false without touching the file when it already has the new layout, so repeated
        // runs skip finished files.
        if (isNewFormat(file)) return false

        val legacyPack = LegacyBinaryPack(FileSource(file))
        // The temporary file sits in the same directory and its name carries the current time, so
        // a leftover from an earlier failed run is not reused.
        val tempFile = File(file.parentFile, file.name + ".tmp_" + System.currentTimeMillis())

        try {
            // 直接从旧包对接写流到新包临时文件
            BinaryPack.create(legacyPack, FileSink(tempFile), progress)

            // 验证一下临时文件与原文件条目数是否一致
            val newPack = BinaryPack(FileSource(tempFile))
            // Comparing the entry count of the reopened result with the source catches a truncated
            // or malformed write before the original is replaced.
            if (newPack.count() != legacyPack.count()) {
                throw IOException("Verification failed: entry count mismatch (old: ${legacyPack.count()}, new: ${newPack.count()})")
            }

            // 转换校验无误，进行文件切换
            if (keepBackup) {
                val backupFile = File(file.parentFile, file.name + ".old")
                // The original is moved aside to .old first, so the temporary file can then take
                // its exact name.
                Files.move(file.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            return true
        } catch (e: Exception) {
            // Any failure, including the count check, deletes the partial temporary file and
            // rethrows the same exception.
            if (tempFile.exists()) tempFile.delete()
            throw e
        }
    }

    /**
     * 平滑转换目标目录下（不含子目录）的所有 .pack 数据集，按文件大小从小到大处理。
     * @param dir 待转换的目录。
     * @param keepBackup 是否保留备份文件名 (.old)。
     * @param onProgress 进度监听回调(当前文件，当前文件序号，总文件数，当前文件转换进度)
     */
    @Throws(IOException::class)
    fun convertDirectory(
        dir: File,
        keepBackup: Boolean = false,
        onProgress: (File, Int, Int, Int) -> Unit = { _, _, _, _ -> }
    ) {
        if (!dir.isDirectory) throw IllegalArgumentException("Target path is not a directory: ${dir.absolutePath}")

        // Only regular files ending in .pack, in any letter case, are taken, and subdirectories
        // are ignored. If the listing returns null the method returns quietly.
        val packFiles = dir.listFiles { file -> file.isFile && file.name.endsWith(".pack", ignoreCase = true) }
            ?.sortedBy { it.length() } ?: return

        println("Found ${packFiles.size} pack files in ${dir.absolutePath}")

        packFiles.forEachIndexed { index, file ->
            val currentIndex = index + 1
            val alreadyNew = isNewFormat(file)
            if (alreadyNew) {
                println("[$currentIndex/${packFiles.size}] Already new format: ${file.name}")
                // Files already converted still report 100, so listeners see every file finish.
                onProgress(file, currentIndex, packFiles.size, 100)
                return@forEachIndexed
            }

            println("[$currentIndex/${packFiles.size}] Converting: ${file.name} (${file.length() / (1024 * 1024)} MB)...")
            var lastPercent = -1
            val converted = convertFile(
                file = file,
                keepBackup = keepBackup,
                progress = { percent ->
                    if (percent != lastPercent && percent % 10 == 0) {
                        lastPercent = percent
                        onProgress(file, index + 1, packFiles.size, percent)
                        print("\r  Progress: $percent%")
                    }
                }
            )
            println() // 换行
            if (converted) {
                println("  -> Successfully converted: ${file.name}")
            }
        }
    }
}

fun main(args: Array<String>) {
    // Without an argument, a fixed default directory is used.
    val targetDirPath = if (args.isNotEmpty()) args[0] else "E:\\Downloads\\"
    val targetDir = File(targetDirPath)

    println("Starting conversion of pack files in: ${targetDir.absolutePath}")
    BinaryPackConverter.convertDirectory(targetDir)
    println("All conversions complete!")
}
