/*
 * Declares Pack as any collection of Content that can be iterated.
 */
package r3.pack

import r3.content.Content

interface Pack : Iterable<Content>
