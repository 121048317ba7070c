/*
 * Holds a P-521 ECDSA signature as 132 bytes, with r and s each stored as 66 unsigned big-endian
 * bytes, and converts it to and from DER. fromDer parses a DER SEQUENCE of two INTEGERs with
 * strict length and range checks, then pads each into the fixed layout; toDerOrNull does the
 * reverse. The stream form writes a version byte of 2 before the raw bytes, and read insists on
 * that byte.
 */
package r3.pke

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.math.BigInteger

import r3.hash.toUBase64
import r3.io.Writable

class Signature(val bytes: ByteArray): Writable {
    init {
        // The fixed size lets the r and s getters always slice two 66-byte halves.
        require(bytes.size == P521_SIGNATURE_BYTES) {
            "P-521 signature must be 132 bytes, got ${bytes.size}"
        }
    }

    /**
     * Signum 1 reads the half as unsigned, so a high first byte never makes r negative.
     */
    val r: BigInteger
        get() = BigInteger(1, bytes, 0, P521_COORDINATE_BYTES)

    val s: BigInteger
        get() = BigInteger(1, bytes, P521_COORDINATE_BYTES, P521_COORDINATE_BYTES)

    @Throws(IOException::class)
    fun toDerOrNull(): ByteArray? {
        val r = r
        val s = s
        // Scalars outside 1 until the order, including a zero half, give null instead of an
        // encoding.
        if (r <= BigInteger.ZERO || r >= p521Order || s <= BigInteger.ZERO || s >= p521Order)
            return null

        // toByteArray gives minimal two's-complement bytes, adding a leading zero when the top bit
        // is set, as a DER INTEGER needs.
        val rBytes = r.toByteArray()
        val sBytes = s.toByteArray()
        // Each INTEGER adds a tag byte and a length byte; values below the 521-bit order take at
        // most 66 bytes.
        val contentLength = 2 + rBytes.size + 2 + sBytes.size
        val out = ByteArrayOutputStream(3 + contentLength)
        out.write(0x30)
        // From 128 on, the length needs the long form 0x81 plus one byte, e.g. 2 + 66 + 2 + 66 =
        // 136.
        if (contentLength >= 128) out.write(0x81)
        out.write(contentLength)
        out.write(0x02)
        out.write(rBytes.size)
        out.write(rBytes)
        out.write(0x02)
        out.write(sBytes.size)
        out.write(sBytes)
        return out.toByteArray()
    }

    @Throws(IOException::class)
    override fun write(dos: DataOutputStream) {
        // Version byte 2 is the value read checks for.
        dos.writeByte(P521_ALGO_ID.toInt())
        dos.write(bytes)
    }

    /**
     * Equality and hashing go by byte content, not array identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Signature
        return bytes.contentEquals(other.bytes)
    }

    override fun hashCode(): Int =
        bytes.contentHashCode()

    override fun toString(): String =
        toUBase64(bytes)

    companion object {
        @Throws(IOException::class)
        fun fromDer(der: ByteArray): Signature {
            var pos = 0

            fun nextByte(): Int {
                if (pos >= der.size) throw IOException("Truncated DER ECDSA signature")
                return der[pos++].toInt() and 0xFF
            }

            fun readLength(): Int {
                val first = nextByte()
                if (first < 0x80) return first

                // Only one- or two-byte long-form lengths are accepted, capping a length at 65535.
                val octets = first and 0x7F
                if (octets !in 1..2) throw IOException("Invalid DER length encoding")
                var length = 0
                repeat(octets) {
                    length = length shl 8 or nextByte()
                }
                return length
            }

            fun readInt(): BigInteger {
                if (nextByte() != 0x02) throw IOException("Expected DER INTEGER")
                val length = readLength()
                // Rejects empty bodies and bodies that would run past the input before slicing.
                if (length <= 0 || pos + length > der.size) throw IOException("Invalid DER INTEGER length")
                // The signed constructor makes a negative encoding fail the range check below.
                val value = BigInteger(der.copyOfRange(pos, pos + length))
                pos += length
                if (value <= BigInteger.ZERO || value >= p521Order)
                    throw IOException("ECDSA signature scalar out of range")
                return value
            }

            if (nextByte() != 0x30) throw IOException("Expected DER SEQUENCE")
            val contentLength = readLength()
            // The SEQUENCE must span exactly the rest of the input, so no outer trailing bytes are
            // allowed.
            if (pos + contentLength != der.size) throw IOException("DER SEQUENCE length mismatch")

            val r = readInt()
            val s = readInt()
            // Catches extra elements inside the SEQUENCE after s.
            if (pos != der.size) throw IOException("Trailing bytes in DER ECDSA signature")

            val b = ByteArray(P521_SIGNATURE_BYTES)
            // Puts r and s into the same 66-byte halves that the r and s getters read back.
            val rBytes = r.toFixedUnsignedBytes(P521_COORDINATE_BYTES)
            val sBytes = s.toFixedUnsignedBytes(P521_COORDINATE_BYTES)
            System.arraycopy(rBytes, 0, b, 0, P521_COORDINATE_BYTES)
            System.arraycopy(sBytes, 0, b, P521_COORDINATE_BYTES, P521_COORDINATE_BYTES)
            return Signature(b)
        }

        @Throws(IOException::class)
        fun read(dis: DataInputStream): Signature {
            val version = dis.readByte()
            // Any other version byte is refused before the body is read.
            if (version != P521_ALGO_ID) throw IOException("Unsupported Signature algorithm version: $version")
            val bytes = ByteArray(P521_SIGNATURE_BYTES)
            dis.readFully(bytes)
            return Signature(bytes)
        }
    }
}
