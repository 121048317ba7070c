/*
 * Receives ACTION_SEND (a stream, a text or both in one item) and ACTION_SEND_MULTIPLE (streams),
 * makes a SharedItem of each, named by the stream's display name, makes sure GraffitiService runs
 * and hands the items to sendPendingSharedItems off the main thread. It shows nothing and finishes
 * at once; the outcome comes as toasts.
 */
package r3.graffiti

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ShareActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val items = ArrayList<SharedItem>()
        @Suppress("DEPRECATION")
        when (intent.action) {
            Intent.ACTION_SEND -> {
                val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
                if (uri != null || !text.isNullOrBlank()) {
                    items.add(SharedItem(if (uri != null) displayName(this, uri) else "text", uri, text))
                }
            }
            Intent.ACTION_SEND_MULTIPLE -> intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.forEach {
                items.add(SharedItem(displayName(this, it), it, null))
            }
        }
        if (items.isNotEmpty()) {
            startService(Intent(this, GraffitiService::class.java))
            val appContext = applicationContext
            CoroutineScope(Dispatchers.IO).launch { sendPendingSharedItems(items, appContext) }
        }
        finish()
    }
}

/** The provider's display name of a content URI, else the URI's last path segment. */
internal fun displayName(context: Context, uri: Uri): String {
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
            }
        } catch (e: Exception) {
        }
    }
    return uri.lastPathSegment ?: uri.toString()
}
