/*
 * Shows a short toast with fixed text saying a send failed because the node service was not ready.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showNodeNotReadyToast(appContext: Context) {
    Toast.makeText(appContext, "Failed to send: Node service not ready", Toast.LENGTH_SHORT).show()
}
