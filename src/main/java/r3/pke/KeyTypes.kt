/*
 * Adds a name property to Key256 and each typed key, derived by one shared NameGen; typed keys
 * first wrap their arr in a Key256.
 */
package r3.pke

import r3.app.NameGen
import r3.key.Key256

private val nameGen = NameGen()

val Key256.name: String
    get() = nameGen.generateName(this)

val IdentityKey.name: String
    get() = nameGen.generateName(Key256(this.arr))

val PeerKey.name: String
    get() = nameGen.generateName(Key256(this.arr))

val ServerKey.name: String
    get() = nameGen.generateName(Key256(this.arr))
