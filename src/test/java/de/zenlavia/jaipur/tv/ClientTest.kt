package de.zenlavia.jaipur.tv

import de.zenlavia.jaipur.core.GameClient
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** GameClient's own rules against the stand-in: which rooms a join tries, and the stored tokens. */
class ClientTest : Harness() {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("jaipur", 0)
    private fun client() = GameClient(context, server.base)

    @Test fun aWantedRoomIsTriedAlone() {
        val error = runCatching { runBlocking { client().join(MainScope(), "ZZZZ", "TV") } }.exceptionOrNull()
        assertEquals("Raum ZZZZ gibt es nicht.", error?.message)
        assertNull(client().savedRoom)
    }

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
