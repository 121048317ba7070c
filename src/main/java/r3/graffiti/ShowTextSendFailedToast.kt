/*
 * Shows a long toast saying a text send failed, followed by the exception's message.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showTextSendFailedToast(appContext: Context, e: Exception) {
    Toast.makeText(appContext, "Failed to send text: ${e.message}", Toast.LENGTH_LONG).show()
}
