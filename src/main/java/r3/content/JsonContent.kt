/*
 * In-memory JSON Content; the extra constructors serialise a JSONObject or JSONArray through
 * toString.
 */
package r3.content

import r3.org.json.JSONArray
import r3.org.json.JSONObject

class JsonContent(json:String): BinaryContent(json.toByteArray(), "json", "json") {
    constructor(json:JSONObject):this(json.toString())
    constructor(json:JSONArray):this(json.toString())
}
