/*
 * Shows a long toast naming the shared item whose import failed, followed by the exception's
 * message.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showPendingImportFailedToast(appContext: Context, pmsg: SharedItem, e: Exception) {
    // If the exception has no message, the string template prints it as the text null.
    Toast.makeText(appContext, "Failed to import ${pmsg.name}: ${e.message}", Toast.LENGTH_LONG).show()
}
