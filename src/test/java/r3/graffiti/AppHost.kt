/*
 * Starts the app with Robolectric as its host (README "Android app"); not a test, surefire skips
 * the name. main runs AppHost.run under Robolectric, which creates GraffitiApp from the manifest.
 * It starts GraffitiService (discovery probes to this machine), the launcher activity (on the pack
 * file given as argument, if any) and the services the app asks for, prints the API port and
 * token and the viewer port, and runs the main looper until standard input closes.
 */
package r3.graffiti

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog
import r3.http.PackViewer

fun main(args: Array<String>) {
    args.firstOrNull { it.isNotBlank() }?.let { System.setProperty(AppHost.PACK_FILE, File(it).absolutePath) }
    val result = JUnitCore().run(AppHost::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/**
 * Creates each service the app asks to start, once, and hands it every start command. A
 * GraffitiService always gets a free node port and discovery probes to this machine.
 */
class ServiceRunner(private val app: Application) {
    private val controllers = LinkedHashMap<String, ServiceController<out Service>>()
    /** False: the app's requests to start a service are dropped. */
    var runAsked = true

    fun start(intent: Intent) {
        val name = intent.component!!.className
        if (name == GraffitiService::class.java.name) {
            intent.putExtra(GraffitiService.EXTRA_NODE_PORT, 0).putExtra(GraffitiService.EXTRA_PROBE_TARGET, "127.0.0.1")
        }
        @Suppress("UNCHECKED_CAST")
        controllers.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            .withIntent(intent).startCommand(0, 1)
    }

    fun runStarted() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (runAsked) start(intent)
        }
    }

    fun destroyAll() {
        controllers.values.reversed().forEach { it.destroy() }
        controllers.clear()
    }
}

/** Runs the main looper (and the services asked for) until done, or fails after timeoutMs. */
fun ServiceRunner.idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val start = System.currentTimeMillis()
    while (!done()) {
        check(System.currentTimeMillis() - start < timeoutMs) { "Timed out" }
        runStarted()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

fun startGraffitiService(app: Application, services: ServiceRunner) = services.start(Intent(app, GraffitiService::class.java))

@RunWith(RobolectricTestRunner::class)
class AppHost {
    companion object {
        const val PACK_FILE = "graffiti.packFile"
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val services = ServiceRunner(app)
        startGraffitiService(app, services)
        val intent = Intent(app, PackViewerActivity::class.java)
        System.getProperty(PACK_FILE)?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it))) }
        val activity = Robolectric.buildActivity(PackViewerActivity::class.java, intent).setup()
        services.idleUntil { GraffitiService.port != 0 && PackHolder.listeningPort != 0 }
        println("API: http://127.0.0.1:${GraffitiService.port}/ token (header ${GraffitiService.TOKEN_HEADER}): ${GraffitiService.authToken}")
        println("Viewer: http://127.0.0.1:${PackHolder.listeningPort}${PackViewer.VIEWER_PATH}")
        val open = AtomicBoolean(true)
        Thread { while (System.`in`.read() >= 0) Unit; open.set(false) }.apply { isDaemon = true }.start()
        services.idleUntil(Long.MAX_VALUE) { !open.get() }
        activity.pause().stop().destroy()
        services.destroyAll()
    }
}
