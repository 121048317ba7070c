/*
 * Builds the common ContentHandlers: a log of every response, a welcome page at "/", and a handler
 * that serves a Pack by path and lists its entries at pack_list.
 */
package r3.http

import org.nanohttpd.protocols.http.response.Response

import r3.content.Content
import r3.content.HTMLContent
import r3.content.JsonContent
import r3.content.getMimeType
import r3.io.log
import r3.org.json.JSONArray
import r3.org.json.JSONObject
import r3.pack.LoosePackMap
import r3.pack.MhtmlPack
import r3.pack.Pack
import r3.pack.PackMap

object HandlerFactory {
    const val PACK_LIST = "pack_list"

    /** Answers nothing; logs each response's status, method and path, or only errors (status 400 and up). */
    fun createLogRouter(logErrorsOnly: Boolean) = object : ContentHandler {
        override fun handle(header: JSONObject, content: Content?): Content? = null

        override fun onResponse(header: JSONObject, response: Response) {
            val status = response.status.requestStatus
            if (!logErrorsOnly || status >= 400) {
                log("HTTP $status ${header.optString("method")} ${header.optString("path")}")
            }
        }
    }

    fun createWelcomeHandler() = ContentHandler { header, _ ->
        if (header.optString("path") == "/") HTMLContent(
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Welcome</title></head><body>" +
                "<h1>Welcome</h1><p><a href=\"${PackViewer.VIEWER_PATH}\">Pack Viewer</a></p></body></html>"
        ) else null
    }

    /**
     * Serves each entry at "/" + its path and answers pack_list with the entries as a JSON array of
     * path, ext, length, lastModified and mimeType. With loose, a path with no exact match goes to
     * LoosePackMap's lookup (an MhtmlPack's own map, which knows its locations).
     */
    fun createPackHandler(pack: Pack, loose: Boolean): ContentHandler {
        val map = if (loose) pack as? LoosePackMap ?: (pack as? MhtmlPack)?.packMap ?: LoosePackMap(pack)
            else pack as? PackMap ?: PackMap(pack)
        return ContentHandler { header, _ ->
            val path = header.optString("path").removePrefix("/")
            if (path == PACK_LIST) {
                JsonContent(JSONArray(map.map {
                    JSONObject().put("path", it.path).put("ext", it.ext).put("length", it.length)
                        .put("lastModified", it.lastModified).put("mimeType", it.getMimeType())
                }))
            } else {
                map[path]
            }
        }
    }
}
