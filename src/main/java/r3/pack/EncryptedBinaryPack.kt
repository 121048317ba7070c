/*
 * Reads a BinaryPack layout through an EncryptedSource, and closing the pack closes that source.
 */
package r3.pack

import r3.encryption.EncryptedSource

/**
 * 加密二进制格式文件包(EPK2)。
 *
 * 文件结构：
 * - EPK2 头(104 字节)。
 * - 其后为经加密的 BinaryPack 二进制布局，通过 EncryptedSource 读取。
 */
class EncryptedBinaryPack(
    private val encryptedSource: EncryptedSource
) : BinaryPack(encryptedSource), AutoCloseable {
    override fun close() {
        encryptedSource.close()
    }
}
