/*
 * Maps a Key256 to a name taken from the newline-separated text of getNames(), seeding
 * LGMRandomSequence with the key's bytes and caching the result per key.
 */
package r3.app

import r3.key.Key256
import r3.util.Cache
import r3.util.LGMRandomSequence

class NameGen {
    val cache = Cache<Key256, String>(1000)
    fun generateName(key: Key256): String {
        return cache.getOrPut(key) {
            val rs = LGMRandomSequence(key.arr)
            // Scaling by index.size - 2 keeps ind + 1 inside the list for draws below 1; with
            // three breaks the list has five offsets, so ind ranges 0 to 2.
            val ind = (rs.nextDouble() * (index.size - 2)).toInt()
            // Takes the text between two neighbouring offsets; the +1 skips the newline at
            // index[ind].
            getNames().substring(index[ind] + 1, index[ind + 1])
        }
    }

    companion object {
        /**
         * Built once when the companion loads, and it must describe the same text that
         * generateName later slices.
         */
        val index = findPositions(getNames())

        // Offsets of every line break, preceded by -1 (a break before the first name) and followed
        // by the text length
        private fun findPositions(text: String): List<Int> {
            val list = ArrayList<Int>()
            list.add(-1)
            var index = 0
            while (true) {
                val i = text.indexOf('\n', index)
                if (i != -1) {
                    list.add(i)
                    index = i + 1
                } else break
            }
            list.add(text.length)
            return list
        }
    }
}
