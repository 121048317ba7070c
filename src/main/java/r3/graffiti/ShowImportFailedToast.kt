/*
 * Shows a long toast naming the shared item whose import failed, followed by the given error text.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showImportFailedToast(context: Context, item: SharedItem, errorMsg: String) {
    Toast.makeText(context, "Failed to import ${item.name}: $errorMsg", Toast.LENGTH_LONG).show()
}
