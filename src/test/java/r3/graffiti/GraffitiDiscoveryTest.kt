/*
 * Checks that a broadcast probe finds a node in another network namespace. The test builds a
 * namespace and a veth pair with the ip tool, starts node B inside it as a separate JVM, and reads
 * B's key and port from the line B prints. A is not discoverable itself, so only its probes can
 * find B. The nested finally blocks stop B first and then delete the link and the namespace.
 */
package r3.graffiti

import java.io.File
import java.io.IOException
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Node B runs in a network namespace of its own, joined to this one by a veth pair; node A probes
 * the broadcast address of the veth subnet (its probe target setting) and connects to the peer that
 * answers. Closed, A connects to nobody.
 */
class GraffitiDiscoveryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Reads all output before waitFor, so a command that prints a lot cannot block on a full pipe;
     * returns the exit code.
     */
    private fun run(vararg cmd: String): Int = ProcessBuilder(*cmd).redirectErrorStream(true).start().let { it.inputStream.readBytes(); it.waitFor() }

    private fun sh(vararg cmd: String) = check(run(*cmd) == 0) { "failed: ${cmd.joinToString(" ")}" }

    @Test
    fun broadcastProbeIsAnsweredFromAnotherNamespaceAndThePeerIsConnected() {
        // The pid in the name keeps parallel runs apart; the interfaces add a and b to it, for
        // example r3d1234a and r3d1234b.
        val ns = "r3d${ProcessHandle.current().pid()}"
        try {
            sh("ip", "netns", "add", ns)
            sh("ip", "link", "add", "${ns}a", "type", "veth", "peer", "name", "${ns}b")
            sh("ip", "link", "set", "${ns}b", "netns", ns)
            // brd + makes ip derive the broadcast address from the /24 prefix; this is the address
            // A probes below.
            sh("ip", "addr", "add", "10.231.7.1/24", "brd", "+", "dev", "${ns}a")
            sh("ip", "link", "set", "${ns}a", "up")
            sh("ip", "netns", "exec", ns, "ip", "addr", "add", "10.231.7.2/24", "brd", "+", "dev", "${ns}b")
            sh("ip", "netns", "exec", ns, "ip", "link", "set", "${ns}b", "up")
            val classPath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
            val java = File(System.getProperty("java.home"), "bin/java").path
            val b = ProcessBuilder("ip", "netns", "exec", ns, java, "-cp", classPath, "r3.graffiti.GraffitiP2PMainKt",
                tmp.newFolder("b").path, "0", "none").redirectErrorStream(true).start()
            try {
                val ready = Regex("^GraffitiP2P (\\S+) port (\\d+)$")
                val lines = b.inputStream.bufferedReader()
                // Skips B's other output lines; if B exits before announcing, readLine returns
                // null, the sequence ends, and firstNotNullOf throws instead of hanging.
                val (bKey, bPort) = generateSequence { lines.readLine() }.firstNotNullOf { ready.find(it)?.destructured }
                val a = GraffitiP2P(tmp.newFolder("a"), 0, InetAddress.getByName("127.0.0.1"),
                    probeTarget = InetAddress.getByName("10.231.7.255"), discoverable = false, discoveryIntervalMs = 1000).start()
                a.use {
                    val end = System.currentTimeMillis() + 20_000
                    while (a.authenticatedNodes().none { a.getNodePeer(it)!!.key.toString() == bKey } && System.currentTimeMillis() < end) Thread.sleep(50)
                    assertTrue(a.authenticatedNodes().any { a.getNodePeer(it)!!.key.toString() == bKey && it.remoteAddress.address.hostAddress == "10.231.7.2" })
                }
                assertEquals(0, a.discover(500))
                assertTrue(a.directNodes.isEmpty())
                assertThrows(IOException::class.java) { a.connect("10.231.7.2", bPort.toInt()) }
            } finally {
                b.outputStream.close()
                b.destroy()
                b.waitFor()
            }
        } finally {
            // Cleanup uses run, not sh, so a step that fails because setup never got that far
            // cannot hide the first error.
            run("ip", "link", "del", "${ns}a")
            run("ip", "netns", "del", ns)
        }
    }
}
