/*
 * Starts the TV app. It builds a GameClient, an AppState and Art, connects the client's callbacks
 * and flows to AppState, and lets Root draw from both. Key events are routed to AppState first.
 * Root chooses between the table and the lobby, then stacks flying cards, the current overlay and
 * a status line on top. Flights animates each batch of cards from the places recorded in
 * AppState's geometry to their new places.
 */
package de.zenlavia.jaipur.tv

import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.GameClient
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.Server
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/** Startet das Spiel: die Adresse des Servers kommt aus dem Extra `server`, sonst Server.BASE. */
class MainActivity : ComponentActivity() {
    /**
     * Set first thing in onCreate. It is public because the test harness reads a.client and a.app.
     */
    lateinit var client: GameClient
    lateinit var app: AppState

    /**
     * The order matters: client and app are created first, then callbacks and collectors are
     * attached, and setContent runs last once everything it reads exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "server" extra is how the test harness points the activity at its in-process server.
        client = GameClient(this, intent.getStringExtra("server") ?: Server.BASE)
        app = AppState(client, lifecycleScope)
        val art = Art(assets)
        // artReady turns true only after every image has been read, and the lobby checks it for
        // its loading message.
        lifecycleScope.launch { art.load(); app.artReady = true }
        // A room remembered by the client is prefilled into the code boxes.
        client.savedRoom?.let { app.code = it.toCharArray() }
        // Every state is passed to track, and a state that reports over also opens the result.
        client.onState = { s -> app.track(s); if (s.over) app.showResult() }
        // combine emits whenever either the state or the pick changes, each time paired with the
        // latest value of the other.
        lifecycleScope.launch { combine(client.state, client.pick, ::Pair).collect { (s, p) -> app.refresh(s, p) } }
        app.onJoin { room ->
            lifecycleScope.launch {
                // joining and joinError are cleared before the request, so an earlier refusal does
                // not stay on screen during a new attempt.
                app.joining = true
                app.joinError = null
                try {
                    // The device model is sent as the player's name.
                    client.join(lifecycleScope, room, Build.MODEL)
                    // Reached only if join returned without throwing.
                    app.enterGame()
                } catch (e: Exception) {
                    // The exception's message becomes the lobby's error. LobbyTest expects the
                    // server's refusal text here, and a generic line is used when the exception
                    // has no message.
                    app.joinError = e.message ?: "Beitreten fehlgeschlagen"
                }
                // Runs after both success and failure, so the busy flag never stays on.
                app.joining = false
            }
        }
        setContent { Root(app, client, art) }
    }

    /** D-pad and OK go to AppState on key-down, Back to its onBack; what it leaves takes the default. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are offered to AppState, so every key-up falls through to the
        // default handling.
        val used = event.action == KeyEvent.ACTION_DOWN &&
            if (event.keyCode == KeyEvent.KEYCODE_BACK) app.onBack() else app.onKey(event.keyCode)
        // Events AppState declines take the default path. For Back with nothing open, that closes
        // the activity, as LobbyTest checks.
        return used || super.dispatchKeyEvent(event)
    }
}

/**
 * Root collects the client's state, pick, error and connection flows and recomposes when any of
 * them changes.
 */
@Composable
fun Root(app: AppState, client: GameClient, art: Art) {
    val state by client.state.collectAsState()
    val pick by client.pick.collectAsState()
    val error by client.error.collectAsState()
    val connected by client.connected.collectAsState()
    // Copied to a local val so the null checks below can smart-cast it.
    val s = state
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Ink.feltTop, Ink.felt, Ink.feltDeep)))) {
        // Until a state has arrived, the lobby stays up even after entering the game.
        if (app.inGame && s != null) TableScreen(s, art, app, pick) else LobbyScreen(app, art)
        // Drawn after the screen so flying cards pass over it.
        Flights(app, art)
        // Overlays are drawn above the flights. STOCK and RESULT draw nothing until a state
        // exists.
        when (app.overlay) {
            Overlay.RULES -> OverlayScrim(ComposableSingletonsScreens.rules)
            Overlay.LOG -> LogOverlay(s?.log.orEmpty())
            Overlay.STOCK -> s?.let { StockOverlay(it) }
            Overlay.RESULT -> s?.let { ResultOverlay(it) }
            Overlay.NONE -> {}
        }
        // A client error always takes precedence. The lost-connection line shows only in a game
        // while the stream is down.
        val line = error ?: if (app.inGame && !connected) "Verbindung verloren — neuer Versuch…" else null
        if (line != null) {
            Label(line, 16.dp, Ink.bad, modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp)
                .background(Ink.backdrop).padding(horizontal = 12.dp, vertical = 4.dp))
        }
    }
}

/** Cards that changed places fly from where they were (or the deck) to where they are now. */
@Composable
private fun Flights(app: AppState, art: Art) {
    // A new flying list builds a new Animatable at 0, so each batch starts from its old places.
    val t = remember(app.flying) { Animatable(0f) }
    LaunchedEffect(app.flying) {
        // An empty list starts no animation and never calls flightsDone.
        if (app.flying.isEmpty()) return@LaunchedEffect
        // If flying changes during these 450 ms, the effect is cancelled and restarted for the new
        // list, so flightsDone is called only after a full run.
        t.animateTo(1f, tween(450))
        app.flightsDone()
    }
    // The box's window position is stored as the geometry's origin, and resolve subtracts it, as
    // RulesTest shows, so the rectangles land in this box's coordinates.
    Box(Modifier.fillMaxSize().onGloballyPositioned { app.geo.origin = it.positionInRoot() }) {
        app.flying.forEach { card ->
            val (from, to) = app.geo.resolve(card.id) ?: return@forEach
            // For example, from (0, 0) to (90, 180) at t = 0.5, the card is at (45, 90).
            val at = lerp(from.topLeft, to.topLeft, t.value)
            // It is drawn without the flying flag, so this copy is visible while the card's own
            // slot stays empty.
            CardFace(art, card, app.cardHeight, modifier = Modifier.offset { IntOffset(at.x.roundToInt(), at.y.roundToInt()) })
        }
    }
}
