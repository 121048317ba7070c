/*
 * The launcher. It opens a pack file given by ACTION_VIEW (a zip, a BinaryPack or a legacy pack)
 * as PackHolder's current pack, starts GraffitiService and PackViewerService, and once the viewer
 * port is published shows the viewer page in a BackgroundMediaWebView made in code. PackUrlPolicy
 * keeps internal URLs in the view, opens openable ones outside and drops the rest. The media
 * tracker script reports playback through the setMediaPlaying bridge, which keeps the view's
 * window visible while the activity is hidden; the fullscreen script runs on entering and leaving
 * fullscreen. Back goes back in the view until the viewer page. When the viewer service stops the
 * activity finishes.
 */
package r3.graffiti

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.io.File
import r3.http.PackViewer
import r3.io.log
import r3.pack.BinaryPack
import r3.pack.Pack
import r3.pack.ZipPack
import r3.source.FileSource

class PackViewerActivity : Activity() {
    companion object {
        const val BRIDGE_NAME = "GraffitiMedia"
    }

    lateinit var webView: BackgroundMediaWebView
        private set
    private lateinit var root: FrameLayout
    private var fullscreenView: View? = null
    private val handler = Handler(Looper.getMainLooper())
    private var viewerPort = 0
    private var isResumed = false
    private val onViewerStopped: () -> Unit = { runOnUiThread { finish() } }

    /** The object the page reaches as window.GraffitiMedia. */
    inner class MediaBridge {
        @JavascriptInterface
        fun setMediaPlaying(playing: Boolean) {
            runOnUiThread { webView.keepAliveInBackground = playing }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = BackgroundMediaWebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.addJavascriptInterface(MediaBridge(), BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !openInside(request.url.toString())

            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(BackgroundMediaWebView.buildMediaTrackerJs(BRIDGE_NAME), null)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                webView.evaluateJavascript(BackgroundMediaWebView.CAPTURE_AND_RESUME_AFTER_FULLSCREEN_JS, null)
                fullscreenView = view
                root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }

            override fun onHideCustomView() {
                fullscreenView?.let { root.removeView(it) }
                fullscreenView = null
                webView.evaluateJavascript(BackgroundMediaWebView.CAPTURE_AND_RESUME_AFTER_FULLSCREEN_JS, null)
            }
        }
        // Media that stops while the activity is hidden no longer holds the page awake
        webView.onBackgroundMediaStopped = { if (!isResumed) webView.onPause() }
        root = FrameLayout(this)
        root.addView(webView)
        setContentView(root)
        PackHolder.onServiceStopped = onViewerStopped

        val uri = intent.data
        if (intent.action == Intent.ACTION_VIEW && uri != null) {
            try {
                PackHolder.currentPack = openPack(uri)
                PackHolder.currentPackName = displayName(this, uri)
            } catch (e: Exception) {
                log("Cannot open pack $uri", e)
                // Not the pack opened before: the viewer shows what it shows with no pack
                PackHolder.currentPack = null
                PackHolder.currentPackName = PackHolder.DEFAULT_PACK_NAME
            }
        }
        startService(Intent(this, GraffitiService::class.java))
        startService(Intent(this, PackViewerService::class.java))
        handler.postDelayed(::showViewer, 100)
    }

    private fun showViewer() {
        viewerPort = PackHolder.listeningPort
        if (viewerPort == 0) {
            handler.postDelayed(::showViewer, 100)
            return
        }
        webView.loadUrl("http://127.0.0.1:$viewerPort${PackViewer.VIEWER_PATH}")
    }

    /** A file URI is read in place; other URIs are copied into the cache folder first. */
    private fun openPack(uri: Uri): Pack {
        val file = if (uri.scheme == "file") File(uri.path!!) else File(cacheDir, "opened_pack").also { copy ->
            // A pack still reading the old copy keeps its own inode
            copy.delete()
            contentResolver.openInputStream(uri)!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
        }
        val magic = ByteArray(2).also { b -> file.inputStream().use { it.read(b) } }
        return if (magic.contentEquals("PK".toByteArray())) ZipPack(file) else BinaryPack.open(FileSource(file))
    }

    /** True when the view loads url itself; openable URLs go to another app, the rest are dropped. */
    private fun openInside(url: String): Boolean {
        if (PackUrlPolicy.isInternalPackUrl(url, viewerPort)) return true
        if (PackUrlPolicy.isOpenableExternalUrl(url)) {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                log("No app opens $url")
            }
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        webView.onResume()
    }

    override fun onPause() {
        isResumed = false
        if (!webView.keepAliveInBackground) webView.onPause()
        super.onPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack() && !PackUrlPolicy.isPackViewerUrl(webView.url, viewerPort)) {
            webView.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        if (PackHolder.onServiceStopped === onViewerStopped) PackHolder.onServiceStopped = null
        webView.destroy()
        super.onDestroy()
    }
}
