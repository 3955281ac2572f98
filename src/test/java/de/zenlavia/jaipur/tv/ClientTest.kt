package de.zenlavia.jaipur.tv

import de.zenlavia.jaipur.core.GameClient
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/**
 * GameClient's own rules against the stand-in: the stored room first, then a new one, and the
 * token kept per room and reused. A wanted room tried alone: LobbyTest's wrong code.
 */
class ClientTest : Harness() {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("jaipur", 0)
    private fun client() = GameClient(context, server.base)

    @Test fun theStoredRoomComesFirstThenANewOne() {
        prefs.edit().putString("room", "ZZZZ").putString("token_ZZZZ", "abc").apply()
        runBlocking { client().join(MainScope(), "", "TV") }
        val room = client().savedRoom!!
        assert(room != "ZZZZ")
        val token = prefs.getString("token_$room", "")
        assertEquals(room, Seat("").seat.room)
        val again = client()
        runBlocking { again.join(MainScope(), "", "TV") }
        until("state") { again.state.value != null }
        assertEquals(listOf(room, "0", token), listOf(again.state.value!!.room, again.state.value!!.you.toString(), prefs.getString("token_$room", "")))
    }
}
