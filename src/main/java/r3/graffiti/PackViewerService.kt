/*
 * Serves PackHolder.currentPack, named by currentPackName, through PackViewer's handlers on the
 * loopback address at PackHolder.listeningPort (0: a free port, which it then publishes there).
 * With no pack opened it serves PackViewer's default template pack. Each start command serves the
 * pack current at that time; when the service stops it stops the server and calls
 * PackHolder.onServiceStopped.
 */
package r3.graffiti

import android.app.Service
import android.content.Intent
import android.os.IBinder
import r3.http.ContentServer
import r3.http.PackViewer

class PackViewerService : Service() {
    private var server: ContentServer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val pack = PackHolder.currentPack ?: PackViewer.createDefaultTemplatePack()
        server?.stop()
        server = ContentServer(PackViewer.createHandlers(pack, PackHolder.currentPackName), port = PackHolder.listeningPort).also {
            it.start()
            PackHolder.listeningPort = it.listeningPort
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        server?.stop()
        server = null
        PackHolder.onServiceStopped?.invoke()
        super.onDestroy()
    }
}
