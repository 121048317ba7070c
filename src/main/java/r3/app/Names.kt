package r3.app

/** The names text shipped as the resource names.txt beside this class: one name a line. */
private val namesText: String by lazy {
    NameGen::class.java.getResourceAsStream("names.txt")!!.use { String(it.readBytes(), Charsets.UTF_8) }
}

fun getNames(): String = namesText
