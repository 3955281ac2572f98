/*
 * Holds the Compose-observed UI state for the TV screen and routes remote-control keys to one of
 * three handlers: an open overlay first, then the lobby until enterGame is called, then the game
 * table. Each incoming GameState should pass through track, which compares card places with the
 * previously seen state to fill the flight lists until flightsDone clears them. refresh rebuilds
 * the focus Board through Nav and decides whether the focused Target survives. Table actions go
 * straight to the GameClient, using its current state and pick.
 */
package de.zenlavia.jaipur.tv

import android.view.KeyEvent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import de.zenlavia.jaipur.core.Card
import de.zenlavia.jaipur.core.GameClient
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Geometry
import de.zenlavia.jaipur.core.Pick
import de.zenlavia.jaipur.core.Turn

import kotlinx.coroutines.CoroutineScope

/**
 * UI state of the TV screen: the lobby, the overlays, the card-flight
 * bookkeeping and the d-pad focus.
 */
class AppState(
    private val client: GameClient,
    private val scope: CoroutineScope,
) {
    var inGame by mutableStateOf(false)
        private set
    var overlay by mutableStateOf(Overlay.NONE)

    // Lobby
    private var joinCallback: ((String) -> Unit)? = null
    var editingCode by mutableStateOf(false)
    /**
     * Row 0 is the plain join, row 1 is the code row and row 2 opens the rules. On row 1, columns
     * 0–3 are code characters and column 4 joins with the code.
     */
    var lobbyRow by mutableStateOf(0)
    var lobbyCol by mutableStateOf(0)
    private val lobbyRows = 3
    /**
     * Four code characters. Edits assign a copied array, because writing into the held array would
     * leave the state holding the same reference and give Compose nothing to react to.
     */
    var code by mutableStateOf(charArrayOf('A', 'A', 'A', 'A'))
    var joining by mutableStateOf(false)
    var joinError by mutableStateOf<String?>(null)

    // Card art and layout
    var artReady by mutableStateOf(false)
    var cardHeight by mutableStateOf(120.dp)

    // Focus
    var board by mutableStateOf(Board(emptyList()))
        private set
    var focus by mutableStateOf<Target?>(null)
        private set

    // Cards that changed places since the last seen state, and their ids.
    val geo = Geometry()
    var flying by mutableStateOf<List<Card>>(emptyList())
        private set
    var flyingIds by mutableStateOf<Set<Int>>(emptySet())
        private set
    private var seen: GameState? = null

    /**
     * Cards outside market, hand and oppHand are absent from the map, so a lookup for them yields
     * null.
     */
    private fun places(s: GameState): Map<Int, Char> = buildMap {
        s.market.forEach { put(it.id, 'm') }
        s.hand.forEach { put(it.id, 'h') }
        s.oppHand.forEach { put(it.id, 'o') }
    }

    /**
     * Diffs the incoming state against the last seen one: cards that changed
     * places fly, the rest of the layout stays frozen. A new round (or the
     * first state) forgets the geometry and clears any flights.
     */
    fun track(next: GameState) {
        val prev = seen
        seen = next
        if (prev == null || prev.round != next.round) {
            geo.forget()
            flying = emptyList()
            flyingIds = emptySet()
            return
        }
        val before = places(prev)
        val now = places(next)
        // A card with id 7 maps to 'm' before and 'h' now, so it flies. A card with no place
        // before (null) that appears now also flies. Cards that left all three lists are not
        // scanned.
        val moved = (next.market + next.hand + next.oppHand).filter { before[it.id] != now[it.id] }
        geo.freeze()
        // With no moves, the previous flights are left alone until flightsDone clears them.
        if (moved.isNotEmpty()) {
            flying = moved
            flyingIds = moved.mapTo(mutableSetOf()) { it.id }
        }
    }

    fun flightsDone() {
        flying = emptyList()
        flyingIds = emptySet()
    }

    /**
     * Comma-joined targets of the last board built while no overlay was open, used to detect that
     * the set of targets changed.
     */
    private var lastSignature = ""

    /**
     * Rebuilds the board and keeps focus sane: moves it to the primary target
     * when the board's targets changed or the focused one vanished, otherwise
     * keeps it. With at most one row only a header focus survives.
     */
    fun refresh(s: GameState?, pick: Pick) {
        val b = Nav.build(s, pick)
        board = b
        // A result overlay only stays up while the game is over.
        if ((s == null || !s.over) && overlay == Overlay.RESULT) overlay = Overlay.NONE
        // While an overlay is open, focus and the signature are left untouched.
        if (overlay != Overlay.NONE) return
        val signature = b.all.joinToString(",") { it.toString() }
        val changed = signature != lastSignature
        lastSignature = signature
        val kept = focus != null && b.has(focus!!)
        when {
            // With one row or none, a header focus is kept. Any other focus is dropped, even if
            // that row still holds it.
            b.rows.size <= 1 -> if (focus !is Target.Head) focus = null
            !changed && kept -> {}
            else -> focus = Nav.primary(b)
        }
    }

    fun enterGame() { inGame = true }
    fun showResult() { if (overlay == Overlay.NONE) overlay = Overlay.RESULT }

    /** Handles D-pad / select. Returns true when consumed. */
    fun onKey(code: Int): Boolean {
        val dir = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> 'u'
            KeyEvent.KEYCODE_DPAD_DOWN -> 'd'
            KeyEvent.KEYCODE_DPAD_LEFT -> 'l'
            KeyEvent.KEYCODE_DPAD_RIGHT -> 'r'
            else -> null
        }
        val ok = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER ||
            code == KeyEvent.KEYCODE_BUTTON_A
        // Unhandled keys return false so the system can still process them.
        if (dir == null && !ok) return false
        if (overlay != Overlay.NONE) return overlayKey(ok)
        if (!inGame) return lobbyKey(dir)
        return tableKey(dir, ok)
    }

    fun onBack(): Boolean {
        when {
            editingCode -> { editingCode = false; return true }
            // The result overlay cannot be dismissed with back, so back falls through to clearing
            // the pick.
            overlay != Overlay.NONE && overlay != Overlay.RESULT -> { overlay = Overlay.NONE; return true }
            !client.pick.value.empty -> { client.clearPick(); return true }
            else -> return false
        }
    }

    private fun overlayKey(ok: Boolean): Boolean {
        // Directional keys are swallowed while an overlay is open, and only select acts.
        if (!ok) return true
        when (overlay) {
            Overlay.RESULT -> client.ready(scope)
            else -> overlay = Overlay.NONE
        }
        return true
    }

    fun onJoin(f: (String) -> Unit) { joinCallback = f }

    private fun lobbyKey(dir: Char?): Boolean {
        // While editing, up and down cycle the focused character, left and right move between
        // columns 0–3, and select leaves edit mode.
        if (editingCode) {
            when (dir) {
                'u', 'd' -> {
                    val set = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
                    // Wraps around the 32-symbol alphabet. For example, 'A' at index 0 pressed
                    // down gives (0 - 1 + 32) % 32 = 31, which is '9'.
                    val i = (set.indexOf(code[lobbyCol]) + (if (dir == 'u') 1 else -1) + set.length) % set.length
                    code = code.copyOf().also { it[lobbyCol] = set[i] }
                }
                'l' -> lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
                'r' -> lobbyCol = (lobbyCol + 1).coerceAtMost(3)
                else -> editingCode = false
            }
            return true
        }
        // Clamps lobbyRow before moving, in case it was set out of range from outside.
        lobbyRow = lobbyRow.coerceIn(0, lobbyRows - 1)
        when (dir) {
            'u' -> lobbyRow = (lobbyRow - 1).coerceAtLeast(0)
            'd' -> lobbyRow = (lobbyRow + 1).coerceAtMost(lobbyRows - 1)
            'l' -> if (lobbyRow == 1) lobbyCol = (lobbyCol - 1).coerceAtLeast(0)
            'r' -> if (lobbyRow == 1) lobbyCol = (lobbyCol + 1).coerceAtMost(4)
            else -> return lobbyActivate()
        }
        return true
    }

    private fun lobbyActivate(): Boolean {
        when (lobbyRow) {
            0 -> joinCallback?.invoke("")
            1 -> if (lobbyCol < 4) editingCode = true else joinCallback?.invoke(String(code))
            2 -> overlay = Overlay.RULES
        }
        return true
    }

    private fun tableKey(dir: Char?, ok: Boolean): Boolean {
        val b = board
        val current = focus
        // A press with no focus, or with a focus the board no longer has, only places focus on the
        // primary target, even if it was select.
        if (current == null || !b.has(current)) { focus = Nav.primary(b); return true }
        if (ok) { activate(current); return true }
        if (dir == null) return true
        // When no neighbour exists, pressing down from a header clears focus.
        val next = Nav.step(b, current, dir)
        if (next != null) focus = next
        else if (dir == 'd' && current is Target.Head) focus = null
        return true
    }

    private fun activate(t: Target) {
        // Without a game state, activation does nothing.
        val s = client.state.value ?: return
        val pick = client.pick.value
        when (t) {
            is Target.Head -> overlay = when (t.index) {
                0 -> Overlay.STOCK
                1 -> Overlay.LOG
                else -> Overlay.RULES
            }
            is Target.Pile -> client.setPick(Turn.pickAll(s, t.good, pick))
            is Target.Market -> {
                val card = s.market.getOrNull(t.i) ?: return
                // Non-camel cards toggle in the pick. A camel instead triggers taking camels, but
                // only when s.canCamels allows it.
                if (!card.isCamel) client.setPick(pick.toggleMarket(t.i))
                else if (s.canCamels) client.camels(scope)
            }
            is Target.Hand -> client.setPick(pick.toggleHand(t.i))
            // Never drops below zero.
            Target.CamelLess -> client.setPick(pick.copy(camels = (pick.camels - 1).coerceAtLeast(0)))
            // Capped by both the player's herd and the picked market cards. With a herd of 3 and 2
            // market picks, the count stops at 2.
            Target.CamelMore -> client.setPick(
                pick.copy(
                    camels = (pick.camels + 1).coerceAtMost(minOf(s.herd(s.you), pick.market.size)),
                ),
            )
            is Target.Act -> when (t.index) {
                // Act index 0 commits, index 1 takes camels, and any other index clears the pick.
                0 -> client.commit(scope)
                1 -> client.camels(scope)
                else -> client.clearPick()
            }
        }
    }
}
