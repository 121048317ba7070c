/*
 * Checks Identity creation from randomness, a password or a seed. It checks round trips of
 * identities, peers and signatures through serialize and toDataInputStream, and signature
 * verification and shared key agreement. It also checks that malformed peer bytes are refused, and
 * that key names cover exactly the names file.
 */
package r3.pke

import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import r3.app.getNames
import r3.hash.hash256
import r3.io.serialize
import r3.io.toDataInputStream
import r3.key.Key256

class IdentityTest {
    @Test
    fun identitiesComeFromRandomnessPasswordsAndSeedsAndSurviveWriteRead() {
        // Random identities differ, password and seed identities are repeatable, and one changed
        // letter changes the key.
        assertNotEquals(Identity().key, Identity().key)
        assertEquals(Identity("correct horse").key, Identity("correct horse").key)
        assertNotEquals(Identity("correct horse").key, Identity("correct horsf").key)
        val seed = "seed".toByteArray()
        assertEquals(Identity(seed).key, Identity(seed.copyOf()).key)

        val id = Identity(seed)
        val back = Identity.read(id.serialize().toDataInputStream())
        assertEquals(id.dhSecret, back.dhSecret)
        assertEquals(id.signSecret, back.signSecret)
        val peer = Peer.read(id.asPeer().serialize().toDataInputStream())
        assertEquals(id.key, peer.key)
        // A peer key's text form parses back to a key equal to one built from the identity key's
        // bytes.
        assertEquals(Key256(id.key.arr), PeerKey(peer.key.toString()))
    }

    @Test
    fun peerVerifiesSignaturesAndSharesTheIdentitysKey() {
        val id = Identity()
        val peer = id.asPeer()
        val data = "a message to sign".toByteArray()
        val sig = id.sign(data)
        assertTrue(peer.verify(data, sig))
        assertFalse(peer.verify(data.copyOf().also { it[3] = (it[3] + 1).toByte() }, sig))
        assertFalse(Identity().asPeer().verify(data, sig))
        // A 132-byte zeroed signature returns false.
        assertFalse(peer.verify(data, Signature(ByteArray(132))))

        assertEquals(sig, Signature.fromDer(sig.toDerOrNull()!!))
        assertEquals(sig, Signature.read(sig.serialize().toDataInputStream()))
        try {
            // DER parsing must use exactly the encoding; one appended zero byte must throw
            // IOException.
            Signature.fromDer(sig.toDerOrNull()!! + 0)
            fail("trailing byte accepted")
        } catch (_: IOException) {
        }

        // createShared gives a value to hand to the identity plus a key. Only the identity with
        // the matching secret derives the same key from that value.
        val (my, key) = peer.createShared()
        assertArrayEquals(key, id.deriveSharedSecretKey(my))
        assertFalse(key.contentEquals(Identity().deriveSharedSecretKey(my)))
    }

    @Test
    fun peerReadRefusesBadPoints() {
        val bytes = Identity().asPeer().serialize()
        for ((at, value) in listOf(0 to 3, 1 to 5, 2 to 0xFF)) {
            // algorithm byte, compressed point prefix, and an x beyond the field (01 FF ...)
            val bad = bytes.copyOf().also { it[at] = value.toByte(); if (at == 2) it.fill(0xFF.toByte(), 2, 68) }
            try {
                Peer.read(bad.toDataInputStream())
                fail("bad peer accepted at $at")
            } catch (_: IOException) {
            }
        }
    }

    @Test
    fun everyKeyGetsAWholeNameFromTheNamesFile() {
        val names = getNames().lines().filter { it.isNotEmpty() }.toSet()
        // 3000 keys made by hashing a two-byte counter must together give every non-empty line of
        // the names file and no other name.
        val seen = (0 until 3000).map { getName(Key256(hash256(byteArrayOf(it.toByte(), (it shr 8).toByte())))) }.toSet()
        assertEquals(emptySet<String>(), (names - seen) + (seen - names))
        // Key256.name agrees with getName.
        assertEquals(getName(Key256(ByteArray(32))), Key256(ByteArray(32)).name)
    }
}
