/*
 * Compares strings in natural order: each string is split at every boundary between digits and
 * non-digits, and the blocks are compared pair by pair, numerically when both blocks are digit
 * runs and lexically otherwise.
 */
package r3.io

import java.math.BigInteger
import java.util.Comparator
import java.util.regex.Pattern
import kotlin.math.min

class NaturalStringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val asplit = NUMBERS.split(a)
        val bsplit = NUMBERS.split(b)
        val n = min(asplit.size, bsplit.size)
        for(i in 0 until n) {
            // both sides start with a character or number, check if we are dealing with strings
            // or numbers
            // An empty string splits into one empty block, which has no first character
            val aFirst = asplit[i].firstOrNull()
            val bFirst = bsplit[i].firstOrNull()
            // default comparison 0: no numerical comparison done
            // create a BigInteger from the string block, so that arbitrary parts are comparable
            var cmp = if (aFirst in '0'..'9' && bFirst in '0'..'9') {
                // For "file2" against "file10", the blocks "2" and "10" compare as 2 < 10, so
                // "file2" sorts first, although lexically it would sort after.
                BigInteger(asplit[i]).compareTo(BigInteger(bsplit[i]))
            } else {
                0
            }
            // For example, "007" and "7" are numerically equal, so the lexical check decides and
            // puts "007" first.
            if(cmp == 0) {
                // if numerical comparison was 0, try a lexical comparison
                cmp = asplit[i].compareTo(bsplit[i])
            }
            if(cmp != 0) {
                // got a partial ordering -> return order
                return cmp
            }
        }
        // everything is equal until the shorter string ran out of pieces
        return asplit.size - bsplit.size
    }

    companion object {
        /**
         * The zero-width lookarounds split only between a non-digit and a digit, in either order,
         * so no characters are lost from the blocks.
         */
        private val NUMBERS: Pattern = Pattern.compile("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)")
    }
}
