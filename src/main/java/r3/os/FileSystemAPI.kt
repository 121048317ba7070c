/*
 * Abstracts platform file access: saving a Source under a name, and choosing files whose Sink or
 * Content arrives through a success callback.
 */
package r3.os

import r3.content.Content
import r3.source.Sink
import r3.source.Source

interface FileSystemAPI{
    fun download(name:String,source:Source)

    fun selectToWrite(title:String,name:String,ext: String, success:(Sink)->Unit)

    fun selectToRead(title:String,ext: String, success:(Content)->Unit)

    fun selectMultipleToRead(title:String,ext: String, success:(Content)->Unit)
}
