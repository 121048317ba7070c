/*
 * Shows a short toast confirming that the named item was sent.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

fun showSentToast(context: Context, item: SharedItem) {
    Toast.makeText(context, "Sent ${item.name}", Toast.LENGTH_SHORT).show()
}
