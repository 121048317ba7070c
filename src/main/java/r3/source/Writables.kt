/*
 * Length-prefixed building blocks of the wire formats: a byte block (int length + bytes), a UTF-8
 * string written as a block, and a list (int count + elements).
 */
package r3.source

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

import r3.io.Writable

/**
 * Writes a big-endian int length and then the raw bytes, which read reverses, so an empty array
 * takes exactly four bytes.
 */
class BlockWritable(val arr: ByteArray) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.writeInt(arr.size)
        dos.write(arr)
    }

    companion object {
        /**
         * A 64 MiB ceiling on the length read accepts, checked before the array is allocated.
         */
        const val DEFAULT_MAX_LENGTH = 64 * 1024 * 1024

        /** Rejects a negative or too large length before allocating. */
        fun read(dis: DataInputStream, maxLength: Int = DEFAULT_MAX_LENGTH): BlockWritable {
            val len = dis.readInt()
            if (len < 0 || len > maxLength) throw IOException("Invalid block length: $len (max $maxLength)")
            val arr = ByteArray(len)
            // readFully throws EOFException when fewer than len bytes follow.
            dis.readFully(arr)
            return BlockWritable(arr)
        }
    }
}

class StringWritable(val str: String) : Writable {
    override fun write(dos: DataOutputStream) {
        // The length prefix counts UTF-8 bytes, not characters: "é" is written with length 2.
        BlockWritable(str.toByteArray(Charsets.UTF_8)).write(dos)
    }

    companion object {
        const val DEFAULT_MAX_LENGTH = 1024 * 1024

        /**
         * maxLength bounds the encoded bytes; malformed UTF-8 is replaced while decoding, not
         * rejected.
         */
        fun read(dis: DataInputStream, maxLength: Int = DEFAULT_MAX_LENGTH): StringWritable =
            StringWritable(String(BlockWritable.read(dis, maxLength).arr, Charsets.UTF_8))
    }
}

class ListWritable<T : Writable>(val list: List<T>) : Writable {
    override fun write(dos: DataOutputStream) {
        dos.writeInt(list.size)
        for (item in list) item.write(dos)
    }

    companion object {
        const val DEFAULT_MAX_COUNT = 1024 * 1024

        /**
         * reader must consume exactly one element's bytes, since elements carry no length prefix
         * of their own.
         */
        fun <T : Writable> read(dis: DataInputStream, reader: (DataInputStream) -> T, maxCount: Int = DEFAULT_MAX_COUNT): ListWritable<T> {
            val count = dis.readInt()
            if (count < 0 || count > maxCount) throw IOException("Invalid list size: $count (max $maxCount)")
            // Capacity is capped at 1024, so a large claimed count grows the list only as elements
            // actually arrive; a short stream fails inside reader.
            val list = ArrayList<T>(minOf(count, 1024))
            repeat(count) { list.add(reader(dis)) }
            return ListWritable(list)
        }
    }
}
