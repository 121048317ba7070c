/*
 * Indexes contents by path for lookup while iteration keeps list order. With duplicate paths the
 * map holds the last one, but size and iteration count every entry.
 */
package r3.pack

import r3.content.Content

open class PackMap(
    list: List<Content>,
) : Pack {
    private val list = list
    protected val map: Map<String, Content>
    val size: Int

    init {
        map = list.associateBy { it.path }
        size = list.size
    }

    constructor(iterable: Iterable<Content>): this(iterable.toList())

    open operator fun get(path: String): Content? {
        return map[path]
    }

    override fun iterator(): Iterator<Content> {
        return list.iterator()
    }
}
