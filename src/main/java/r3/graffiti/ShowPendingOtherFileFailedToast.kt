/*
 * Shows a long toast for a failed file send that names only the first item in the list.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showPendingOtherFileFailedToast(
    appContext: Context,
    otherFileItems: List<SharedItem>,
    e: Exception,
) {
    // The list must hold at least one item, because reading index 0 of an empty list throws
    // IndexOutOfBoundsException.
    Toast.makeText(appContext, "Failed to send ${otherFileItems[0].name}: ${e.message}", Toast.LENGTH_LONG).show()
}
