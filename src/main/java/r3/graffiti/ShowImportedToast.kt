/*
 * Reports the outcome of an import in a short toast.
 */
package r3.graffiti

import android.content.Context
import android.widget.Toast

internal fun showImportedToast(context: Context, imported: Int, skipped: Int) {
    // The skipped note appears only when skipped is above zero, so 3 and 0 gives "Imported 3
    // message(s)".
    Toast.makeText(
        context,
        "Imported $imported message(s)${if (skipped > 0) " ($skipped already existed)" else ""}",
        Toast.LENGTH_SHORT
    ).show()
}
