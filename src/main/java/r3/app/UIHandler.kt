/*
 * Single-method callback through which Content objects are passed for handling.
 */
package r3.app

import r3.content.Content

interface UIHandler {
    fun handle(content: Content)
}
