/*
 * The project's JSON names stand for org.json, which Android provides.
 */
package r3.org.json

typealias JSONObject = org.json.JSONObject
typealias JSONArray = org.json.JSONArray
