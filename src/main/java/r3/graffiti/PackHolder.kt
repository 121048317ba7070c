/*
 * Process-wide shared state for the loaded pack and for the running service's port and stop
 * callback.
 */
package r3.graffiti

import r3.pack.Pack

/**
 * Holds the current pack and related service state.
 */
object PackHolder {
    var currentPack: Pack? = null
    const val DEFAULT_PACK_NAME = "Pack Viewer"
    var currentPackName: String = DEFAULT_PACK_NAME
    @Volatile
    var listeningPort: Int = 0
    @Volatile
    var onServiceStopped: (() -> Unit)? = null
}
