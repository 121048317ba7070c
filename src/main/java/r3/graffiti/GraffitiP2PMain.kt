/*
 * Starts one node from the command line and runs it until its standard input ends:
 * GraffitiP2PMainKt <folder> [port] [probe address | none] [bridge]
 * It prints the node's server key and listening port once it is up.
 */
package r3.graffiti

import java.io.File
import java.net.InetAddress

fun main(args: Array<String>) {
    val probe = args.getOrNull(2)
    val node = GraffitiP2P(
        File(args[0]),
        port = args.getOrNull(1)?.toInt() ?: GraffitiP2P.DEFAULT_PORT,
        probeTarget = if (probe == "none") null else InetAddress.getByName(probe ?: "255.255.255.255"),
        bridgeEnabled = "bridge" in args
    ).start()
    println("GraffitiP2P ${node.serverIdentity.key} port ${node.localPort}")
    while (System.`in`.read() >= 0) {}
    node.close()
}
