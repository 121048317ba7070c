/*
 * Waits for the service to publish a port and auth token, then sends the shared items to it. It
 * polls up to 50 times at 100 ms, about five seconds, and reports not connected on the main thread
 * if either value is still missing. Items with a URI are split by suffix: .pmsg files are imported
 * one at a time, and other files are sent singly or as a pack. Items with non-blank text are sent
 * last. Each failure is reported on the main dispatcher and does not stop later steps.
 */
package r3.graffiti

import android.content.Context

suspend fun sendPendingSharedItems(items: java.util.ArrayList<SharedItem>, appContext: Context) {
    var port = GraffitiService.port
    var authToken = GraffitiService.authToken
    var waitCount = 0
    while ((port == 0 || authToken == null) && waitCount < 50) {
        kotlinx.coroutines.delay(100)
        port = GraffitiService.port
        authToken = GraffitiService.authToken
        waitCount++
    }
    if (port == 0 || authToken == null) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
            showNodeNotReadyToast(appContext)
        }
        return
    }

    // An item with both a URI and non-blank text lands in both lists, so it is sent as a file and
    // again as text.
    val withUri = items.filter { it.uri != null }
    val withText = items.filter { !it.text.isNullOrBlank() }
    // The suffix match ignores case, so a name ending in .PMSG is imported too.
    val (pmsgItems, regularItems) = withUri.partition { it.name.endsWith(".pmsg", true) }

    // 1. Process PMSGs one by one
    for (sharedItem in pmsgItems) {
        try {
            SharedFileManager.importSharedPmsgApi(appContext, port, authToken, sharedItem)
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                showPendingImportFailedToast(appContext, sharedItem, e)
            }
        }
    }

    // 2. Process regular files
    if (regularItems.size == 1) {
        try {
            SharedFileManager.sendSharedFileApi(appContext, port, authToken, regularItems[0])
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                showPendingOtherFileFailedToast(appContext, regularItems, e)
            }
        }
    } else if (regularItems.size > 1) {
        try {
            SharedFileManager.sendSharedPackApi(appContext, port, authToken, regularItems)
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                showPackSendFailedToast(appContext, e)
            }
        }
    }

    // 3. Process Text
    for (sharedItem in withText) {
        try {
            // The !! holds because withText kept only items whose text is non-blank.
            SharedFileManager.sendSharedTextApi(appContext, port, authToken, sharedItem.text!!)
        } catch (e: Exception) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                showTextSendFailedToast(appContext, e)
            }
        }
    }
}
