/*
 * Holds contents in memory and iterates them in the given order, with no lookup by path.
 */
package r3.pack

import r3.content.Content

class RAMPack(
    val list: List<Content> = emptyList(),
) : Pack {
    constructor(iterable: Iterable<Content>): this(iterable.toList())

    constructor(vararg content: Content): this(content.toList())

    override fun iterator(): Iterator<Content> {
        return list.iterator()
    }
}
