package de.zenlavia.jaipur.tv

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import de.zenlavia.jaipur.core.Api
import de.zenlavia.jaipur.core.GameState
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** MainActivity pointed at an in-process stand-in server, driven by keys as a remote would. */
@RunWith(RobolectricTestRunner::class)
abstract class Harness {
    val server = StubServer(seed = 5).start()
    lateinit var a: MainActivity
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("server", server.base))
    val state: GameState get() = a.client.state.value!!

    /**
     * Ends the activity and its stream, then runs what they left queued: Compose's main dispatcher
     * stays stuck for the next test if a dispatch it queued is dropped with the looper's reset.
     */
    @After fun stop() {
        if (::a.isInitialized) activity.pause().stop().destroy()
        idle()
        server.stop()
    }

    fun open() {
        a = activity.setup().get()
        until("art") { a.app.artReady }
    }

    /** Runs the main looper, then the layout pass that a drawing device runs each frame (LEGACY graphics draw nothing). */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        if (::a.isInitialized) root().measureAndLayoutForTest()
    }

    fun root(): ViewRootForTest {
        fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(a.window.decorView)!!
    }

    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(10)
            idle(50)
        }
    }

    fun key(vararg codes: Int) = codes.forEach {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        idle()
    }

    /** Every text and content description on screen, with the bounds of its node in the window. */
    fun nodes(): List<Pair<String, Rect>> = root().semanticsOwner.getAllSemanticsNodes(false).flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).map { it to n.boundsInRoot }
    }

    fun texts(): List<String> = nodes().map { it.first }

    fun shows(text: String) = texts().any { text in it }

    /** Moves the focus to [t] with the arrow keys: rows first, then along the row. */
    fun go(t: Target) {
        repeat(12) {
            val f = a.app.focus
            if (f == t) return
            val rows = a.app.board.rows
            val from = rows.indexOfFirst { f in it }
            val to = rows.indexOfFirst { t in it }
            key(
                when {
                    f == null || to < from -> KeyEvent.KEYCODE_DPAD_UP
                    to > from -> KeyEvent.KEYCODE_DPAD_DOWN
                    rows[to].indexOf(t) > rows[to].indexOf(f) -> KeyEvent.KEYCODE_DPAD_RIGHT
                    else -> KeyEvent.KEYCODE_DPAD_LEFT
                },
            )
        }
        error("focus never reached $t")
    }

    /** A quick game from the lobby; the test's seat joins second, so the TV (seat 0) moves first. */
    fun table(): Seat {
        open()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        until("joined") { a.client.state.value != null }
        val opponent = Seat(state.room)
        until("seated") { !state.waiting }
        return opponent
    }

    /** A seat played by the test over HTTP, with its own event stream. */
    inner class Seat(room: String, token: String = "") {
        private val api = Api(server.base)
        val seat = runBlocking { api.join(room, token, "Rita") }
        @Volatile var view: GameState? = null

        init {
            thread(isDaemon = true) {
                runCatching {
                    runBlocking { api.stream(seat.room, seat.token) { e, d -> if (e == "state") view = GameState.from(JSONObject(d)) } }
                }
            }
        }

        fun act(type: String, fill: (JSONObject) -> Unit = {}) {
            view = null
            runBlocking { api.action(seat.room, seat.token) { it.put("type", type); fill(it) } }
        }
    }
}
