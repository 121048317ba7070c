/*
 * Shows a long toast saying a pack send failed, followed by the exception's message.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showPackSendFailedToast(appContext: Context, e: Exception) {
    Toast.makeText(appContext, "Failed to send pack: ${e.message}", Toast.LENGTH_LONG).show()
}
