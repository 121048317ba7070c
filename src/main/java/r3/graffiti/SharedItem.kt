/*
 * One item shared into the app: its display name, the stream's URI when a file was shared, and
 * the shared text when there was some.
 */
package r3.graffiti

import android.net.Uri

data class SharedItem(val name: String, val uri: Uri?, val text: String?)
