/*
 * In-memory Content holding an HTML string, with both path and extension set to html.
 */
package r3.content

class HTMLContent(html:String): BinaryContent(html.toByteArray(), "html", "html")
