/*
 * Supplies NanoHTTPD with temp file managers that place files in a caller-chosen directory under
 * random names. Each create() returns a manager with its own list of the files it handed out.
 * clear() deletes every file on that list and then empties it.
 */
package r3.graffiti

import java.io.File
import java.io.OutputStream
import org.nanohttpd.protocols.http.tempfiles.ITempFile
import org.nanohttpd.protocols.http.tempfiles.ITempFileManager
import org.nanohttpd.util.IFactory
import r3.key.Key256

class CustomTempFileManagerFactory(val getTmpDir: () -> File): IFactory<ITempFileManager> {
    constructor(tmpDir: File): this(getTmpDir = { tmpDir })

    override fun create(): ITempFileManager {
        val tmpFileList = mutableListOf<File>()

        return object : ITempFileManager {
            override fun clear() {
                for (f in tmpFileList) {
                    f.delete()
                }
                tmpFileList.clear()
            }

            override fun createTempFile(filename_hint: String?): ITempFile {
                val key = Key256.randomKey().toString()
                // The directory is fetched for every file, so the supplier can change it between
                // calls; mkdirs creates it if it is absent.
                val tmpDir = this@CustomTempFileManagerFactory.getTmpDir()
                tmpDir.mkdirs()
                val f = File(tmpDir, key)

                tmpFileList.add(f)

                return object : ITempFile {
                    override fun delete() {
                        f.delete()
                    }

                    override fun getName(): String {
                        return f.absolutePath
                    }

                    override fun open(): OutputStream {
                        // Opening creates or overwrites the file, and writes are buffered in 512 *
                        // 1024 = 524288-byte chunks.
                        return f.outputStream().buffered(512 * 1024)
                    }
                }
            }
        }
    }
}
