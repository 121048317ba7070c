/*
 * Routes log, debug and error messages through replaceable function variables; by default messages
 * print to standard output and debug output is dropped.
 */
package r3.io

var log: (String) -> Unit = { msg -> println(msg) }

var debug: (String) -> Unit = {}

var logError: (String, Throwable?) -> Unit = { msg, e ->
    if(e != null) {
        println("[ERROR] $msg: ${e.message}")
        e.printStackTrace(System.out)
    } else {
        println("[ERROR] $msg")
    }
}

fun log(msg: String, e: Throwable?): Unit = logError(msg, e)
fun log(e: Throwable): Unit = logError(e.message ?: "Exception", e)
