/*
 * Robolectric tests that drive the lobby with remote keys, as Harness does, against the in-process
 * StubServer. They check the lobby texts and the art-loading line, moving across the rows and code
 * columns, editing the code and leaving the edit, opening and closing the rules, and joining by
 * code. In the join test, the test's own seat creates the room first, so the TV takes seat 1.
 */
package de.zenlavia.jaipur.tv

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class LobbyTest : Harness() {
    /**
     * Setting artReady back to false makes the loading line return, so the line depends only on
     * that flag.
     */
    @Test fun startShowsTheLobbyAndLoadsTheArt() {
        open()
        val t = texts()
        for (s in listOf("JAIPUR", "Schnelles Spiel", "Beitreten", "Regeln", "Diamant", "Gold", "Stoff", "Gewürz", "Kamel"))
            assertTrue(s, s in t)
        assertFalse(shows("Bilder werden geladen…"))
        a.app.artReady = false
        idle()
        assertTrue(shows("Bilder werden geladen…"))
    }

    @Test fun keysMoveTheRowsAndEditTheCode() {
        open()
        // Up on the first row and the extra downs do nothing, so the row stops at 2, the last one.
        key(KEYCODE_DPAD_UP, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        assertEquals(2, a.app.lobbyRow)
        // Row 1 is the code row, and Center there starts editing.
        key(KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER)
        assertTrue(a.app.editingCode)
        // The keys are applied while editing, and the code asserted below is what they produce.
        // The last four one-character texts on screen are the code boxes.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals("9CAA", String(a.app.code))
        assertEquals(listOf("9", "C", "A", "A"), texts().filter { it.length == 1 }.takeLast(4))
        // Back only ends editing and does not close the app.
        key(KEYCODE_BACK)
        assertFalse(a.app.editingCode)
        // Column 4 lies past the four code boxes, so Center there does not start editing.
        key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        assertFalse(a.app.editingCode)
        assertEquals(4, a.app.lobbyCol)
        // On a code box, Center turns editing on and the second Center turns it off again.
        key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_CENTER)
        assertFalse(a.app.editingCode)
        assertFalse(a.isFinishing)
        key(KEYCODE_BACK)
        assertTrue("Back with nothing open leaves the app", a.isFinishing)
    }

    @Test fun rulesOverlayOpensAndCloses() {
        open()
        // Row 2 holds the rules entry.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
        assertTrue(shows("Jaipur — Spielregeln"))
        assertTrue(shows("Zwei Siegel sind das Spiel."))
        // Up does not close the overlay, and Center closes it.
        key(KEYCODE_DPAD_UP)
        assertEquals(Overlay.RULES, a.app.overlay)
        key(KEYCODE_DPAD_CENTER)
        assertFalse(shows("Jaipur — Spielregeln"))
        // After reopening, Back closes the overlay instead of the app.
        key(KEYCODE_DPAD_CENTER, KEYCODE_BACK)
        assertEquals(Overlay.NONE, a.app.overlay)
        assertFalse(a.isFinishing)
    }

    @Test fun joinByCodeAndAWrongCodeIsRefused() {
        open()
        a.app.code = "ZZZZ".toCharArray()
        // Down to the code row, then right to column 4, where Center joins.
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        // The refusal text comes from the server's response.
        until("refusal") { shows("Raum ZZZZ gibt es nicht.") }
        assertFalse(a.app.inGame)
        // This seat joins first, so it creates the room and the TV becomes seat 1.
        val host = Seat("")
        a.app.code = host.seat.room.toCharArray()
        key(KEYCODE_DPAD_CENTER)
        until("table") { a.app.inGame && a.client.state.value != null }
        assertEquals(listOf(host.seat.room, "1"), listOf(state.room, state.you.toString()))
        // A new attempt clears the earlier refusal.
        assertFalse(shows("Raum ZZZZ"))
    }
}
