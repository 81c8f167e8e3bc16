package com.caltavia.tab.landscape

import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.caltavia.tab.landscape.data.AppDatabase
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import stubs.Backend

/** Starts MainActivity as the launcher does, moves both clocks on, and reads and clicks what Compose shows. */
object AppDriver {

    /** A new Robolectric test has a new files dir, so the Room singleton of the last one is dropped. */
    fun start() {
        // Cleared before the activity is built, so it opens a database in this test's files dir.
        resetDatabase()
        // Paused, frames run only when step advances the looper.
        ShadowChoreographer.setPaused(true)
        current = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Drops the test's composition and lets its last frame run. Compose keeps the main thread's
     * Choreographer from one test to the next, and a frame left pending at a test's end never runs.
     */
    fun finish() {
        // Replacing the content with a plain View drops the Compose tree.
        current?.let { it.setContentView(View(it)) }
        // One second of fake time lets any pending frame run before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        current = null
        ShadowChoreographer.setPaused(false)
    }

    private var current: MainActivity? = null

    /** Steps fake time by 100 ms while real threads (network, Pusher) get real time, until [done] or [seconds] of fake time. */
    fun runUntil(seconds: Int = 60, done: () -> Boolean) {
        // seconds * 10 steps of 100 ms: the default 60 gives 600 steps.
        repeat(seconds * 10) {
            step()
            if (done()) return
        }
        // On a timeout, the last five warnings or errors help show where the app stopped.
        val errors = ShadowLog.getLogs().filter { it.type >= Log.WARN }.takeLast(5).map { "${it.tag}: ${it.msg}" }
        fail("Not reached within $seconds s; screen shows ${texts()}; last warnings $errors")
    }

    fun runFor(seconds: Int) = repeat(seconds * 10) { step() }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // 15 ms of real time per step gives network and Pusher threads time to answer. 60 s of
        // fake time sleeps about 9 s.
        Thread.sleep(15)
    }

    /** The 6-digit pairing code on screen, or null. */
    fun shownCode(): String? = texts().firstOrNull { it.matches(Regex("\\d{6}")) }

    /** Starts the app and answers the pairing code once the screen shows it. */
    fun startAndShowCode(): String {
        start()
        runUntil { shownCode() != null }
        return shownCode()!!
    }

    /**
     * Default user ids start at 101 and never repeat within a JVM.
     */
    private var users = 100

    /**
     * Starts the app, waits for its code and pairs it through the stand-in's dashboard, for a user of
     * its own by default; answers the screen id once the app listens on the screen's channels.
     */
    fun startAndPair(userId: Int = ++users): Int {
        val code = startAndShowCode()
        // Pairing before the app listens on this channel would send the event to no one.
        runUntil { StandIn.backend.pusher.isSubscribed("pairing-$code") }
        val screen = StandIn.backend.pair(code, userId)
        runUntil { logged("Screen saved") }
        // Later tests send events on these channels, so they must be subscribed before this
        // returns.
        runUntil { StandIn.backend.pusher.let { it.isSubscribed("private-user-$userId") && it.isSubscribed("screen-${screen.id}") } }
        return screen.id
    }

    /**
     * INSTANCE is private, so it is cleared by reflection. The next getDatabase builds a new one.
     */
    fun resetDatabase() = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)

    /** A server on this machine that answers every request with [json]. */
    fun answering(json: String): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every path and method gets status 200 and the same body.
        createContext("/") { it.sendResponseHeaders(200, json.length.toLong()); it.responseBody.use { out -> out.write(json.toByteArray()) } }
        start()
    }

    /** Runs [block] with the app's API at [url], by default a port nothing listens on, then at the stand-in again. */
    inline fun <T> withApiAt(url: String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}", block: () -> T): T {
        System.setProperty("api.base.url", url)
        try {
            return block()
        } finally {
            System.setProperty("api.base.url", StandIn.backend.url)
        }
    }

    fun database(): AppDatabase = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())

    fun showing(text: String) = texts().any { it.contains(text) }

    fun logged(text: String) = ShadowLog.getLogs().any { it.msg.contains(text) }

    fun awaitText(text: String, seconds: Int = 60) = runUntil(seconds) { showing(text) }

    fun click(text: String) {
        // Throws NoSuchElementException if no clickable node carries the text.
        val node = nodes().first { it.text().contains(text) && SemanticsActions.OnClick in it.config }
        // Calls the click action directly; no touch event is sent.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")

    private fun nodes(): List<SemanticsNode> {
        // With no activity started, there is nothing to read.
        val root = current?.let { composeRoot(it.window.decorView) } ?: return emptyList()
        val all = mutableListOf<SemanticsNode>()
        // Depth first, each parent listed before its children.
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        walk(root.semanticsOwner.rootSemanticsNode)
        return all
    }

    /**
     * Searches the view tree for the first Compose root.
     */
    private fun composeRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }
}

/** The backend and Pusher stand-in of stubs/, started once per test JVM, with the app's settings pointed at it. */
object StandIn {
    /**
     * One media folder per JVM, shared by every test.
     */
    val media: File = Files.createTempDirectory("media").toFile()

    val backend: Backend by lazy {
        Backend(mediaDir = media).start().also {
            // ApiService reads this on every request.
            System.setProperty("api.base.url", it.url)
            System.setProperty("pusher.host", "127.0.0.1")
            System.setProperty("pusher.port", it.pusher.port.toString())
        }
    }
}
