/*
 * Serves an HTML viewer page bundled on the classpath alongside a content pack by building an
 * ordered chain of ContentHandlers. The viewer bytes are read once and cached, and every handler
 * that returns the viewer goes through a caller-supplied provider that defaults to that cache. The
 * chain holds, in order: the log router, the viewer and info endpoints, an optional welcome page,
 * the pack and template handlers in an order set by the flags, and a final handler that returns
 * the viewer for the root and index paths.
 */
package r3.http

import r3.content.BinaryContent
import r3.content.Content
import r3.org.json.JSONObject
import r3.pack.Pack
import r3.pack.RAMPack
import org.nanohttpd.protocols.http.response.Response
import kotlin.jvm.JvmStatic

/**
 * Encapsulates the minimal, self-contained Pack Viewer utility.
 *
 * Responsibilities:
 * - Load the built-in `playlist/index.html` viewer from the classpath once.
 * - Provide it as a fallback content handler.
 * - Offer optional explicit routing / template merging.
 */
object PackViewer {
    const val VIEWER_PATH = "/__pack_viewer__"
    const val INFO_PATH = "/__pack_viewer_info__"
    const val RESOURCE_PATH = "playlist/index.html"
    /**
     * Sent as the Content-Security-Policy header, and only on the viewer responses matched in
     * onResponse below.
     */
    const val CSP = "default-src 'self' data: blob: 'unsafe-inline' 'unsafe-eval'; img-src 'self' data: blob:; media-src 'self' data: blob:; connect-src 'self'; font-src 'self' data:; object-src 'none'; base-uri 'self';"

    /**
     * The first loader that finds the resource wins. If none does, error throws
     * IllegalStateException; lazy does not cache a failed initializer, so the next access tries
     * again.
     */
    private val defaultViewerBytes: ByteArray by lazy {
        // Probe multiple loaders, since `getResourceAsStream` may return null for some of them.
        val stream = (Thread.currentThread().contextClassLoader?.getResourceAsStream(RESOURCE_PATH)
            ?: PackViewer::class.java.classLoader?.getResourceAsStream(RESOURCE_PATH)
            ?: ClassLoader.getSystemResourceAsStream(RESOURCE_PATH))

        stream?.use { it.readBytes() }
            ?: error("Failed to load built-in Pack Viewer resource from classpath ($RESOURCE_PATH)")
    }

    /** Loads the built-in Pack Viewer HTML bytes (a copy of the cached data). */
    @JvmStatic
    fun loadViewerHtmlBytes(): ByteArray = defaultViewerBytes.clone()

    /** Returns a BinaryContent that serves the embedded viewer (backed by cached bytes). */
    @JvmStatic
    fun loadViewerContent(): BinaryContent = BinaryContent(defaultViewerBytes, "index.html", "html")

    /** Creates a minimal in-memory pack containing just the default viewer. */
    @JvmStatic
    fun createDefaultTemplatePack(): Pack = RAMPack(listOf(loadViewerContent()))

    /**
     * Creates the ordered list of handlers for the built-in Pack Viewer.
     *
     * @param pack the primary content pack
     * @param packName used in the __pack_viewer_info__ response
     * @param loose passed to the created pack handlers
     * @param templatePack optional custom template pack
     * @param overrideTemplate when true (and templatePack != null) the template handler is placed before
     *   the pack handler and skips pack_list requests.
     * @param serveViewerAtRoot when true (and no templatePack), serve the viewer at "/" instead of the
     *   welcome page.
     * @param logErrorsOnly passed to the log router
     * @param viewerContentProvider supplier for the viewer `Content` (defaults to loading built-in from
     *   classpath via `loadViewerContent()`).
     * @return ordered handlers
     */
    @JvmOverloads
    @JvmStatic
    fun createHandlers(
        pack: Pack,
        packName: String = "Pack Viewer",
        loose: Boolean = true,
        templatePack: Pack? = null,
        overrideTemplate: Boolean = false,
        serveViewerAtRoot: Boolean = false,
        logErrorsOnly: Boolean = false,
        viewerContentProvider: () -> Content = { loadViewerContent() }
    ): List<ContentHandler> {
        // The info body is built once per call as {"name": packName}, and JSONObject handles the
        // quoting of the name.
        val infoContent = packName.let {
            JSONObject().put("name", it).toString().toByteArray(Charsets.UTF_8)
        }
        // When serveViewerAtRoot and no template, serve viewer at "/" instead of welcome page.
        val useRootViewer = serveViewerAtRoot && templatePack == null

        return buildList {
            add(HandlerFactory.createLogRouter(logErrorsOnly))
            // Viewer, viewer info and optional root viewer endpoints
            add(object : ContentHandler {
                override fun handle(header: JSONObject, content: Content?): Content? {
                    val path = header.optString("path", "")
                    // Returning null for every other path leaves the request to the handlers after
                    // this one.
                    return when (path) {
                        INFO_PATH -> BinaryContent(infoContent, "pack_info.json", "json")
                        "/" -> if (useRootViewer) viewerContentProvider() else null
                        VIEWER_PATH -> viewerContentProvider()
                        else -> null
                    }
                }

                override fun onResponse(header: JSONObject, response: Response) {
                    val path = header.optString("path", "")
                    // This is the same condition under which handle returns the viewer, so only
                    // viewer responses carry the policy.
                    if (path == VIEWER_PATH || (useRootViewer && path == "/")) {
                        response.addHeader("Content-Security-Policy", CSP)
                    }
                }
            })
            // Example: serveViewerAtRoot true together with a templatePack gives useRootViewer
            // false, so the welcome handler stays and "/" is answered by a later handler.
            if (!useRootViewer) {
                // Welcome page (hidden when serving viewer at root)
                add(HandlerFactory.createWelcomeHandler())
            }
            // Template + pack handlers
            if (overrideTemplate && templatePack != null) {
                val templateHandler = HandlerFactory.createPackHandler(templatePack, loose)
                add(
                    object : ContentHandler {
                        override fun handle(header: JSONObject, content: Content?): Content? {
                            // removePrefix drops one leading slash, so both /pack_list and
                            // pack_list bypass the template and go on to the pack handler added
                            // next.
                            if (header.optString("path", "").removePrefix("/") == "pack_list") return null
                            return templateHandler.handle(header, content)
                        }
                        override fun onResponse(header: JSONObject, response: Response) {
                            templateHandler.onResponse(header, response)
                        }
                    }
                )
                add(HandlerFactory.createPackHandler(pack, loose))
            } else {
                add(HandlerFactory.createPackHandler(pack, loose))
                // Without override, the pack handler comes before the template handler, so the
                // pack is consulted first for every path.
                if (templatePack != null) add(HandlerFactory.createPackHandler(templatePack, loose))
            }
            // Serve viewer at "/" if no matching content from template or pack (index fallback)
            add(ContentHandler { header, _ ->
                val path = header.optString("path", "/")
                if (path == "/" || path == "/index.html") viewerContentProvider() else null
            })
        }
    }
}
