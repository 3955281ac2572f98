/*
 * Keeps a player's seat in a game room and mirrors the server's game state into observable flows.
 * join stores the room and token that worked, then starts listen, which reconnects the event
 * stream forever; "state" events reach state and onState through applyState, and "error" events
 * reach error. The UI edits the selection with setPick and clearPick, and commit sends it as a
 * take, exchange or sell action using the room and token from join.
 */
package de.zenlavia.jaipur.core

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class GameClient(context: Context, private val base: String) {

    private val api = Api(base)
    private val prefs = context.getSharedPreferences("jaipur", Context.MODE_PRIVATE)

    val savedRoom: String? get() = prefs.getString("room", null)

    /**
     * An empty room maps to an empty token, and a room with no saved token also gives "".
     */
    private fun tokenFor(room: String) =
        if (room.isEmpty()) "" else (prefs.getString("token_$room", "") ?: "")

    private val _state = MutableStateFlow<GameState?>(null)
    val state: StateFlow<GameState?> = _state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    private val _pick = MutableStateFlow(Pick())
    val pick: StateFlow<Pick> = _pick

    var onState: ((GameState) -> Unit)? = null

    private var room = ""
    private var token = ""

    /**
     * With wantedRoom "x", only ("x", saved token) is tried. With it empty and stored room "r",
     * ("r", its token) is tried first, then ("", ""). The first success saves the seat, launches
     * the stream and returns; if every attempt fails, the last exception is rethrown.
     */
    suspend fun join(scope: CoroutineScope, wantedRoom: String, name: String) {
        val stored = prefs.getString("room", "").orEmpty()
        // Erst der gespeicherte Raum, dann ein neuer.
        val attempts = buildList {
            if (wantedRoom.isNotEmpty()) add(wantedRoom to tokenFor(wantedRoom))
            else {
                if (stored.isNotEmpty()) add(stored to tokenFor(stored))
                add("" to "")
            }
        }
        var lastError: Exception? = null
        for ((r, t) in attempts) {
            try {
                val seat = api.join(r, t, name)
                room = seat.room
                token = seat.token
                // The token is saved per room, so a later rejoin of any earlier room can reuse its
                // own token.
                prefs.edit().putString("room", seat.room).putString("token_${seat.room}", seat.token).apply()
                Log.i(TAG, "Platz ${seat.seat} in Raum ${seat.room}")
                listen(scope)
                return
            } catch (e: Exception) {
                lastError = e
                Log.w(TAG, "Beitritt misslungen: ${e.message}")
            }
        }
        throw lastError ?: IllegalStateException("Beitreten fehlgeschlagen")
    }

    private fun listen(scope: CoroutineScope): Job = scope.launch {
        // Waits grow 1, 2, 4, 8, 15, 15 seconds between reconnects and cap at 15; an event on the
        // stream shows the connection worked, so the next wait starts again at 1.
        var backoff = 1_000L
        Log.i(TAG, "Strom startet für Raum $room")
        while (true) {
            try {
                _connected.value = true
                // A normal return and a thrown exception both fall through to the wait and
                // reconnect below.
                api.stream(room, token) { event, data -> backoff = 1_000L; onEvent(event, data) }
                Log.i(TAG, "Strom beendet, neuer Versuch")
            } catch (e: Exception) {
                Log.w(TAG, "Strom abgerissen: ${e.message}")
            }
            _connected.value = false
            delay(backoff)
            backoff = (backoff * 2).coerceAtMost(15_000L)
        }
    }

    /**
     * Other event names are ignored. An unparsable error payload sets error to null, and a missing
     * message gives "".
     */
    private fun onEvent(event: String, data: String) {
        when (event) {
            "state" -> applyState(GameState.from(JSONObject(data)))
            "error" -> _error.value = runCatching { JSONObject(data).optString("message") }.getOrNull()
        }
    }

    private fun applyState(next: GameState) {
        val prev = _state.value
        // Neue Runde, Zugwechsel oder geänderte Kartenzahl löscht die Vorauswahl.
        if (prev == null || prev.turn != next.turn || prev.round != next.round
            || prev.hand.size != next.hand.size || prev.market.size != next.market.size
        ) _pick.value = Pick()
        // The selection is reset before the state is published, so collectors never see the new
        // state with a stale selection.
        _state.value = next
        onState?.invoke(next)
    }

    fun setPick(p: Pick) {
        _pick.value = p
    }

    fun clearPick() {
        _pick.value = Pick()
    }

    fun commit(scope: CoroutineScope) {
        // The selection is read once, so the payload matches what Turn.read checked even though
        // _pick is cleared before the action is built.
        val snap = _state.value ?: return
        val pick = _pick.value
        val turn = Turn.read(snap, pick)
        if (!turn.ok) return
        _pick.value = Pick()
        // Arrays are sorted so the payload does not depend on picking order; any other kind sends
        // nothing, yet the selection is already cleared.
        when (turn.kind) {
            "take" -> send(scope) {
                it.put("type", "take"); it.put("card", pick.market.first())
            }

            "exchange" -> send(scope) {
                it.put("type", "exchange")
                it.put("market", JSONArray(pick.market.sorted()))
                it.put("hand", JSONArray(pick.hand.sorted()))
                it.put("camels", pick.camels)
            }

            "sell" -> send(scope) {
                it.put("type", "sell"); it.put("slots", JSONArray(pick.hand.sorted()))
            }
        }
    }

    fun camels(scope: CoroutineScope) {
        _pick.value = Pick()
        send(scope) { it.put("type", "camels") }
    }

    fun ready(scope: CoroutineScope) = send(scope) { it.put("type", "ready") }

    private fun send(scope: CoroutineScope, build: (JSONObject) -> Unit) {
        // An action clears any earlier error at once, and the call runs in scope without waiting.
        _error.value = null
        scope.launch { api.action(room, token, build) }
    }

    fun clearError() {
        _error.value = null
    }

    companion object {
        private const val TAG = "JaipurClient"
    }
}
