/*
 * Shows a long toast with the failed item's name and the error message.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

fun showFailedToast(context: Context, item: SharedItem, errorMsg: String) {
    Toast.makeText(context, "Failed to send ${item.name}: $errorMsg", Toast.LENGTH_LONG).show()
}
