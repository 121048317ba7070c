package r3.graffiti

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import java.io.File
import java.net.Socket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import r3.http.PackViewer
import r3.io.log
import r3.org.json.JSONArray
import r3.org.json.JSONObject
import r3.pack.BinaryPack

/**
 * Robolectric runs the Android classes on the JVM, with shadows that expose toasts, logs, started
 * activities and WebView state.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidAppTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Owns the started services: stop() destroys them all, and tests flip runAsked and wait
     * through idleUntil on it.
     */
    private val services = ServiceRunner(app)
    /**
     * JUnit makes a new instance for each test, so each test gets its own directory, deleted in
     * stop().
     */
    private val tmp = Files.createTempDirectory("app").toFile()

    /** Hands out files as Android's share sheet and file managers do: content://AUTHORITY/<index>, named by query. */
    class TestFiles : ContentProvider() {
        companion object {
            const val AUTHORITY = "r3.graffiti.test.files"
            /**
             * Shared by all provider instances and kept across tests; an index in this list is a
             * URI's last segment, and entries are only added, so earlier URIs stay valid.
             */
            private val files = ArrayList<File>()

            fun uri(file: File): Uri = synchronized(files) { files.add(file); Uri.parse("content://$AUTHORITY/${files.size - 1}") }
        }

        // Throws when the last segment is not a number or is an index never handed out.
        private fun file(uri: Uri) = synchronized(files) { files[uri.lastPathSegment!!.toInt()] }
        override fun onCreate() = true
        // Only DISPLAY_NAME is returned, whatever projection is asked for, so the app sees the
        // file's own name, such as note.txt.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(file(uri).name)) }
        // Opens read-only whatever mode is asked; a file that was never written makes open throw
        // FileNotFoundException.
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        // No MIME type is reported, so only the display name carries the extension.
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun reset() {
        // Clearing the shared holder keeps one test's pack and port out of the next.
        PackHolder.currentPack = null
        PackHolder.listeningPort = 0
        // Registers TestFiles under its authority so the URIs from TestFiles.uri resolve in this
        // test.
        Robolectric.setupContentProvider(TestFiles::class.java, TestFiles.AUTHORITY)
    }

    @After
    fun stop() {
        // Services go first, so their servers are down before the folder they may read from is
        // deleted.
        services.destroyAll()
        tmp.deleteRecursively()
    }

    /**
     * status is the number from the status line; body is everything after the header block.
     */
    class Reply(val status: Int, val body: String)

    /** A raw HTTP/1.1 request on loopback, so Host can be set freely. */
    private fun request(port: Int, path: String, headers: String = "Host: 127.0.0.1\r\n", body: String = ""): Reply =
        Socket("127.0.0.1", port).use { s ->
            val method = if (body.isEmpty()) "GET" else "POST"
            /**
             * A non-empty body makes the request a POST; Content-Length counts UTF-8 bytes, and
             * Connection: close makes the server end the stream so readBytes returns.
             */
            s.getOutputStream().write(("$method $path HTTP/1.1\r\n${headers}Content-Length: ${body.toByteArray().size}\r\n" +
                "Connection: close\r\n\r\n$body").toByteArray())
            /**
             * Splits at the first blank line, and limit 2 keeps later blank lines inside the body.
             * Example: "HTTP/1.1 401 Unauthorized" gives status 401 from its second word.
             */
            val (top, content) = s.getInputStream().readBytes().decodeToString().split("\r\n\r\n", limit = 2)
            Reply(top.split(" ")[1].toInt(), content)
        }

    /**
     * Writes text into a file of that name in tmp and returns the file.
     */
    private fun file(name: String, text: String) = File(tmp, name).apply { writeText(text) }

    private fun startApp(intent: Intent = Intent(app, PackViewerActivity::class.java)): ActivityController<PackViewerActivity> {
        // The node service starts before the activity is built; the wait lasts until the service
        // has a port and the WebView has loaded a URL, so callers can read both at once.
        startGraffitiService(app, services)
        val controller = Robolectric.buildActivity(PackViewerActivity::class.java, intent).setup()
        services.idleUntil { GraffitiService.port != 0 && shadowOf(controller.get().webView).lastLoadedUrl != null }
        return controller
    }

    /** Shares through ShareActivity and waits for the toasts it leads to. */
    private fun share(intent: Intent, toasts: Int = 1) {
        // Counting from the current total keeps earlier toasts from ending the wait; toasts is the
        // number of new ones expected.
        val before = ShadowToast.shownToastCount()
        // setClass sends the intent to ShareActivity whatever its action; only create() is driven.
        Robolectric.buildActivity(ShareActivity::class.java, intent.setClass(app, ShareActivity::class.java)).create()
        services.idleUntil { ShadowToast.shownToastCount() >= before + toasts }
    }

    /**
     * One file goes as ACTION_SEND with a single EXTRA_STREAM, several as ACTION_SEND_MULTIPLE
     * with a list of URIs.
     */
    private fun send(vararg files: File) = if (files.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, TestFiles.uri(files[0]))
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { TestFiles.uri(it) }))

    @Test
    fun startRunsApiBehindTokenAndHostAndTheDefaultViewer() {
        val activity = startApp().get()
        assertTrue(app is GraffitiApp)
        log("logged by the library")
        // A message logged through the library's log must appear in Logcat under GraffitiApp.TAG.
        assertTrue(ShadowLog.getLogsForTag(GraffitiApp.TAG).any { it.msg == "logged by the library" })

        val api = GraffitiService.port
        // A ready header line carrying the auth token, which the following requests send or leave
        // out.
        val token = "${GraffitiService.TOKEN_HEADER}: ${GraffitiService.authToken}\r\n"
        val sent = request(api, GraffitiService.SEND_TEXT_PATH, "Host: 127.0.0.1:$api\r\n$token", "hi")
        assertEquals(200, sent.status)
        // The API replies with JSON naming the action and its status.
        assertEquals("SEND_TEXT COMPLETED", JSONObject(sent.body).let { it.getString("type") + " " + it.getString("status") })
        // Without the token the API answers 401.
        assertEquals(401, request(api, GraffitiService.SEND_TEXT_PATH, body = "hi").status)
        // With the token but a foreign Host it answers 403, so the token and the Host are checked
        // separately.
        assertEquals(403, request(api, GraffitiService.SEND_TEXT_PATH, "Host: example.com\r\n$token", "hi").status)

        // Without a pack the viewer serves PackViewer's default pack
        val viewer = PackHolder.listeningPort
        // The viewer has its own port, apart from the API's, and the WebView loads VIEWER_PATH on
        // it.
        assertEquals("http://127.0.0.1:$viewer${PackViewer.VIEWER_PATH}", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(request(viewer, PackViewer.VIEWER_PATH).body.contains("pack_list"))
        // The first entry listed by the default pack is index.html.
        assertEquals("index.html", JSONArray(request(viewer, "/pack_list").body).getJSONObject(0).getString("path"))

        // Stopping the viewer service stops its server and closes the activity
        services.destroyAll()
        assertTrue(activity.isFinishing)
        // destroyAll also resets GraffitiService.port to 0.
        assertEquals(0, GraffitiService.port)
    }

    @Test
    fun sharedTextFilesPackAndPmsgReachTheNode() {
        // A .pmsg exported by another node, holding one message
        val pmsg = File(tmp, "other.pmsg")
        // A second node in its own folder, not discoverable; use closes it once the .pmsg is
        // written.
        GraffitiP2P(File(tmp, "other"), port = 0, probeTarget = null, discoverable = false).start().use { other ->
            val id = other.addIdentity()
            // The identity sends to its own peer, and the resulting message is exported to the
            // .pmsg file.
            other.exportMessages(listOf(other.sendText(id, id.asPeer(), "from afar")), pmsg)
        }
        startGraffitiService(app, services)
        services.idleUntil { GraffitiService.port != 0 }

        // Each share waits for one toast, whose text tells the path taken: plain text, one file,
        // several files, or a .pmsg that is imported rather than sent.
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words"))
        assertEquals("Sent text", ShadowToast.getTextOfLatestToast())
        share(send(file("note.txt", "one file")))
        assertEquals("Sent note.txt", ShadowToast.getTextOfLatestToast())
        share(send(file("a.txt", "first"), file("b.txt", "second")))
        assertEquals("Sent 2 files", ShadowToast.getTextOfLatestToast())
        share(send(pmsg))
        assertEquals("Imported 1 message(s)", ShadowToast.getTextOfLatestToast())
        // Stopping the services first leaves app.filesDir to the node opened below.
        services.destroyAll()

        GraffitiP2P(app.filesDir, port = 0, probeTarget = null, discoverable = false).start().use { node ->
            val byName = node.listMessages().filter { it.json.has("name") }.associate { it.json.optString("name") to it.key }
            assertEquals(setOf("text.txt", "note.txt", "shared.pack"), byName.keys)
            fun read(name: String) = node.readMessage(byName.getValue(name))
            assertEquals("shared words", read("text.txt").createInputStream().readBytes().decodeToString())
            assertEquals("one file", read("note.txt").createInputStream().readBytes().decodeToString())
            // shared.pack opens as a BinaryPack whose entries keep the shared file names and
            // contents.
            assertEquals(mapOf("a.txt" to "first", "b.txt" to "second"),
                BinaryPack.open(read("shared.pack")).associate { it.path to it.createInputStream().readBytes().decodeToString() })
            // The imported message stays another identity's: stored, not readable here
            assertEquals(4, node.listMessages().size)
        }
    }

    @Test
    fun eachFailureShowsItsToast() {
        // With runAsked false and no service started, sharing text fails with the not-ready toast.
        services.runAsked = false
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "nobody listens"))
        assertEquals("Failed to send: Node service not ready", ShadowToast.getTextOfLatestToast())

        services.runAsked = true
        startGraffitiService(app, services)
        services.idleUntil { GraffitiService.port != 0 }
        // None of these files exist, so opening them fails; the toast prefix shows which path
        // failed: .pmsg import, a pack of two files, or a single file.
        share(send(File(tmp, "gone.pmsg")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to import gone.pmsg: "))
        share(send(File(tmp, "gone.jpg"), File(tmp, "gone2.jpg")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to send pack: "))
        share(send(File(tmp, "gone.txt")))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to send gone.txt: "))
        // A wrong token still reaches the API, which answers 401, and the toast reports that
        // status.
        GraffitiService.authToken = "not the token"
        share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "words"))
        assertEquals("Failed to send text: HTTP 401", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun viewerShowsOpenedPackKeepsInternalLinksAndMediaAlive() {
        val zip = File(tmp, "album.zip")
        // Both entries sit in album/, yet cover.txt is served at /cover.txt, so the shared top
        // folder is dropped.
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("album/song.mp3")); z.write("ID3".toByteArray())
            z.putNextEntry(ZipEntry("album/cover.txt")); z.write("cover".toByteArray())
        }
        val controller = startApp(Intent(Intent.ACTION_VIEW, TestFiles.uri(zip), app, PackViewerActivity::class.java))
        val activity = controller.get()
        val port = PackHolder.listeningPort
        assertEquals("album.zip", JSONObject(request(port, PackViewer.INFO_PATH).body).getString("name"))
        assertEquals("cover", request(port, "/cover.txt").body)

        val web = shadowOf(activity.webView)
        // Calls the client's override check directly with a minimal main-frame GET; false means
        // the WebView loads the URL itself.
        fun opensInside(url: String) = !web.webViewClient.shouldOverrideUrlLoading(activity.webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        val outside = shadowOf(activity)
        // A link to the viewer's own port stays inside and starts no other activity.
        assertTrue(opensInside("http://127.0.0.1:$port/cover.txt"))
        assertNull(outside.nextStartedActivity)
        // https and mailto links are not loaded in the WebView and go to an outside activity with
        // the same URI.
        for (url in listOf("https://example.com/page", "mailto:someone@example.com")) {
            assertFalse(opensInside(url))
            assertEquals(Uri.parse(url), outside.nextStartedActivity.data)
        }
        // A file: URL is neither loaded nor handed on.
        assertFalse(opensInside("file:///etc/passwd"))
        assertNull(outside.nextStartedActivity)

        // A finished page gets the media tracker script built for the bridge name.
        web.webViewClient.onPageFinished(activity.webView, "http://127.0.0.1:$port/")
        assertEquals(BackgroundMediaWebView.buildMediaTrackerJs(PackViewerActivity.BRIDGE_NAME), web.lastEvaluatedJavascript)
        // Entering fullscreen evaluates the capture-and-resume script.
        web.webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback {})
        assertEquals(BackgroundMediaWebView.CAPTURE_AND_RESUME_AFTER_FULLSCREEN_JS, web.lastEvaluatedJavascript)

        // Playing media keeps the window reported visible while the activity is hidden
        val bridge = web.getJavascriptInterface(PackViewerActivity.BRIDGE_NAME) as PackViewerActivity.MediaBridge
        // While media plays, hiding the window sets the private suppression flag, read here by
        // reflection, and the WebView is not paused.
        bridge.setMediaPlaying(true)
        controller.pause().stop()
        activity.webView.dispatchWindowVisibilityChanged(View.GONE)
        val suppressed = BackgroundMediaWebView::class.java.getDeclaredField("isWindowVisibilitySuppressed").apply { isAccessible = true }
        assertTrue(suppressed.getBoolean(activity.webView))
        assertFalse(web.wasOnPauseCalled())
        // When playback stops, the flag clears and the held-back pause happens.
        bridge.setMediaPlaying(false)
        assertFalse(suppressed.getBoolean(activity.webView))
        assertTrue(web.wasOnPauseCalled())

        // A pack that can't be opened is not shown as the one before: the viewer serves its default pack
        startApp(Intent(Intent.ACTION_VIEW, TestFiles.uri(File(tmp, "gone.zip")), app, PackViewerActivity::class.java))
        assertEquals("Pack Viewer index.html", JSONObject(request(port, PackViewer.INFO_PATH).body).getString("name") + " " +
            JSONArray(request(port, "/pack_list").body).getJSONObject(0).getString("path"))
    }
}
