/*
 * Plays the TV table end to end: each test opens a game, mostly through table(), which also hands
 * back the opponent's Seat, then moves focus, presses OK or Back and checks the shown texts and
 * the client state the server pushes back. The opponent acts through its Seat's view and act
 * calls, so turns alternate without the UI. After a move ends the TV's turn, tests wait with
 * passed before they read hand, market, herd or rupees, since those only change once the server's
 * next state has arrived.
 */
package de.zenlavia.jaipur.tv

import android.os.SystemClock
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.lifecycleScope
import de.zenlavia.jaipur.core.Card
import de.zenlavia.jaipur.core.Goods
import de.zenlavia.jaipur.core.Pick
import de.zenlavia.jaipur.core.Turn
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

class TableTest : Harness() {
    /**
     * Every selection and every action button in these tests is confirmed this way: focus first,
     * then OK.
     */
    private fun ok(t: Target) { go(t); key(KEYCODE_DPAD_CENTER) }

    /**
     * Gives -1 when no market card matches.
     */
    private fun marketIndex(camel: Boolean) = state.market.indexOfFirst { it.isCamel == camel }

    /** Waits until the TV's state shows the opponent's turn again, and the opponent's view. */
    private fun passed(opponent: Seat) = until("turn passed") { state.turn == 1 && opponent.view?.myTurn == true }

    @Test fun quickGameWaitsForTheSecondPersonThenShowsTheTable() {
        open()
        // OK on the opening screen starts the quick game.
        key(KEYCODE_DPAD_CENTER)
        until("joined") { a.client.state.value != null }
        assertTrue(shows("Warte auf die zweite Person — Raumcode ${state.room}"))
        assertEquals(state.room, a.client.savedRoom)
        // Joining the room as the second person ends the waiting state.
        Seat(state.room)
        until("seated") { !state.waiting && shows("Rita") }
        val s = state
        for (t in listOf("Raum ${s.room}", "Runde 1", "Stapel ${s.deckCount}", "0 Rupien", "${s.oppHand.size} Karten",
            "${s.herd(0)} Kamele", "noch 5", "Du bist am Zug — nehmen, tauschen oder verkaufen.", "Marken", "Verlauf"))
            assertTrue(t, shows(t))
        val faces = texts()
        // Equal goods share one face text, so each name is checked as present at least once, not
        // counted per card.
        for (c in s.hand + s.market) assertTrue(faces.count { it == Goods.name(c.good) } >= 1)
    }

    @Test fun dpadMovesTheFocusAcrossTheRows() {
        table()
        assertEquals(Target.Market(0), a.app.focus)
        // Market(0) right gives Market(1), then down keeps column 1: Hand(1).
        key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_DOWN)
        assertEquals(Target.Hand(1), a.app.focus)
        // Hand(1) up gives Market(1), then Pile in column 1, so the deal needs at least two
        // sellable goods.
        key(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP)
        assertEquals(Target.Pile(state.sellable[1]), a.app.focus)
        // The first up reaches Head(1); the second finds no row above and leaves focus there.
        key(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP)
        assertEquals(Target.Head(1), a.app.focus)
        // Four downs pass pile, market and hand; the action row with nothing picked holds one
        // entry, so column 1 falls back to Act(1).
        key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
        assertEquals(Target.Act(1), a.app.focus)
    }

    @Test fun takeOneGood() {
        val opponent = table()
        val i = marketIndex(camel = false)
        val card = state.market[i]
        // One good picked from the market turns the first action into its take button.
        ok(Target.Market(i))
        assertTrue(shows("${Goods.names[card.good!!]} nehmen"))
        ok(Target.Act(0))
        passed(opponent)
        // The same card, id and good, must now be in the hand.
        assertTrue(card in state.hand)
        assertTrue(shows("Rita ist am Zug."))
    }

    @Test fun takeTheCamelsAndTheRefillFliesFromTheDeck() {
        val opponent = table()
        val camels = state.market.count { it.isCamel }
        val herd = state.herd(0)
        var flown = emptyList<Card>()
        val track = a.client.onState!!
        // Each state update is passed on to the earlier listener, and app.flying is read right
        // after it, so the cards that fly in on the refill are caught before they land.
        a.client.onState = { track(it); flown = a.app.flying }
        // Picking a camel takes them all at once; no action button follows.
        ok(Target.Market(marketIndex(camel = true)))
        passed(opponent)
        assertEquals(herd + camels, state.herd(0))
        // Every taken camel's slot was refilled, so as many flown cards as camels now lie in the
        // market.
        assertEquals(camels, flown.count { it in state.market })
        // The flown cards' faces are read only once nothing is flying any more.
        until("landed") { a.app.flyingIds.isEmpty() }
        val faces = texts()
        for (c in flown) assertTrue(Goods.name(c.good) in faces)
    }

    @Test fun exchangeWithCamelsAfterARefusal() {
        val opponent = table()
        // Taking the camels first leaves a herd to give from, which CamelMore needs.
        ok(Target.Market(marketIndex(camel = true)))
        passed(opponent)
        val v = opponent.view!!
        opponent.act("take") { it.put("card", v.takeable[0]) }
        until("my turn") { state.myTurn }
        val s = state
        // Searches market slot pairs i < j with no camel and the first hand card of neither good;
        // with goods {a, b} at i and j, h is the first hand card that is neither a nor b.
        // firstNotNullOf throws when the deal offers no such triple.
        val (i, j, h) = s.market.indices.flatMap { i -> s.market.indices.map { i to it } }.firstNotNullOf { (i, j) ->
            val goods = setOf(s.market[i].good, s.market[j].good)
            s.hand.indexOfFirst { it.good !in goods }.takeIf { i < j && Goods.CAMEL !in goods && it >= 0 }?.let { Triple(i, j, it) }
        }
        ok(Target.Market(i))
        ok(Target.Market(j))
        // Two taken against one camel given leaves one to give, as the next hint says.
        ok(Target.CamelMore)
        assertTrue(shows("Wähle 1 weitere zum Hergeben."))
        ok(Target.Hand(h))
        // Market slots i and j, hand card h and one camel make a two-for-two exchange.
        assertEquals(Pick(setOf(i, j), setOf(h), 1), a.client.pick.value)
        ok(Target.Act(0))
        passed(opponent)
        // s is the snapshot from before the move, so the old cards are looked up there.
        assertTrue(s.market[i] in state.hand && s.market[j] in state.hand && s.hand[h] in state.market)
        assertEquals(s.herd(0) - 1, state.herd(0))
    }

    @Test fun sellWithAPileAndARefusalForMixedGoods() {
        val opponent = table()
        val g = state.sellable[0]
        val other = state.hand.indexOfFirst { it.good != g }
        ok(Target.Hand(state.hand.indexOfFirst { it.good == g }))
        // Picking a second good is refused with a message, not added.
        ok(Target.Hand(other))
        assertTrue(shows("Verkauft wird immer nur eine Sorte."))
        // The pile picks every hand card of good g; the size check proves the mixed pick was
        // replaced.
        ok(Target.Pile(g))
        val n = state.hand.count { it.good == g }
        assertEquals(n, a.client.pick.value.hand.size)
        val worth = state.worth(g, n)
        assertTrue(shows("${Goods.names[g]} verkaufen · $worth Rupien"))
        ok(Target.Act(0))
        passed(opponent)
        // This is the TV seat's first sale, and the first test shows a table starting at 0 Rupien,
        // so the total equals this sale's worth.
        assertEquals(worth, state.rupees(0))
        assertTrue(shows("$worth Rupien"))
        assertFalse(state.hand.any { it.good == g })
    }

    @Test fun clearTheSelectionByButtonAndByBack() {
        table()
        ok(Target.Market(marketIndex(camel = false)))
        assertTrue(shows("Auswahl aufheben"))
        ok(Target.Act(2))
        assertTrue(a.client.pick.value.empty)
        ok(Target.Hand(0))
        // With a pick, Back only clears it; the activity must stay open.
        key(KEYCODE_BACK)
        assertTrue(a.client.pick.value.empty)
        assertFalse(a.isFinishing)
    }

    @Test fun stockLogAndRulesOverlaysFromTheHead() {
        table()
        ok(Target.Head(0))
        assertTrue(shows("Was noch in den Stapeln liegt"))
        // OK closes the stock overlay before the log is opened.
        key(KEYCODE_DPAD_CENTER)
        ok(Target.Head(1))
        assertTrue(shows("Runde 1 beginnt."))
        key(KEYCODE_BACK)
        // Verlauf stays on screen as the head label, so only both texts together would mean the
        // log is still open.
        assertFalse(shows("Verlauf") && shows("Runde 1 beginnt."))
        ok(Target.Head(2))
        assertTrue(shows("Jaipur — Spielregeln"))
        key(KEYCODE_BACK)
        assertEquals(Overlay.NONE, a.app.overlay)
    }

    /**
     * Runs at a 960 × 540 dp landscape screen.
     */
    @Test @Config(qualifiers = "w960dp-h540dp-land")
    fun atATvsSizeEveryRowShowsWholeAndTheRulesFit() {
        table()
        // nodes() pairs each text with its bounds; of all nodes containing text, the lowest one on
        // screen is taken.
        fun at(text: String) = nodes().filter { text in it.first }.maxBy { it.second.top }.second
        // A rect counts as shown when it has height and ends inside the window.
        fun shown(r: Rect) = r.height > 0 && r.bottom <= a.window.decorView.height
        val own = at("(du)")
        assertTrue("$own", shown(own) && own.bottom <= at("Du bist am Zug").top)
        val card = at(Goods.name(state.hand[0].good))
        // The card's pixel height must be density × cardHeight in dp, within 1 px: at density 2
        // and 80 dp, 160 px.
        assertEquals(a.resources.displayMetrics.density * a.app.cardHeight.value, card.height, 1f)
        ok(Target.Head(2))
        val hint = at("OK oder Zurück schließt")
        assertTrue("$hint", shown(hint))
    }

    @Test fun roundEndShowsTheResultAndReadyStartsTheNext() {
        val opponent = table()
        // A second Seat with the TV's own token, read from the stored preferences, lets the loop
        // play the TV's moves directly.
        val me = Seat(state.room, a.getSharedPreferences("jaipur", 0).getString("token_${state.room}", "")!!)
        // Both seats play: the camels, else a good, else the biggest sale.
        until("round over") {
            for (seat in listOf(me, opponent)) {
                // Only a seat whose view is active moves; the other is skipped this pass.
                val v = seat.view?.takeIf { Turn.active(it) } ?: continue
                when {
                    v.canCamels -> seat.act("camels")
                    v.takeable.isNotEmpty() -> seat.act("take") { it.put("card", v.takeable[0]) }
                    else -> {
                        // Sells the sellable good the hand holds most cards of, every card of it.
                        val g = v.sellable.maxBy { g -> v.hand.count { it.good == g } }
                        seat.act("sell") { it.put("slots", JSONArray(v.hand.indices.filter { v.hand[it].good == g })) }
                    }
                }
            }
            // The loop ends once the TV's client sees the round over.
            a.client.state.value!!.over
        }
        until("result") { a.app.overlay == Overlay.RESULT }
        assertTrue(shows("Nächste Runde") || shows("Neues Spiel"))
        // roundWon 0 means the TV's seat won, below 0 a tie, else the opponent.
        assertTrue(shows(if (state.roundWon == 0) "Runde gewonnen" else if (state.roundWon < 0) "Runde unentschieden" else "Runde verloren"))
        key(KEYCODE_BACK)
        // Back must not dismiss the result.
        assertEquals(Overlay.RESULT, a.app.overlay)
        key(KEYCODE_DPAD_CENTER)
        // OK on the result sends ready, seen by the opponent as ready[0]; the next round needs
        // both, so the opponent follows.
        until("ready sent") { opponent.view?.ready?.get(0) == true }
        opponent.act("ready")
        until("next round") { state.round == 2 }
        assertEquals(Overlay.NONE, a.app.overlay)
    }

    @Test fun aRefusedActionShowsTheServersMessage() {
        table()
        // Sends ready during play, past the UI, so the server's refusal has to come back as a
        // shown message.
        a.client.ready(a.lifecycleScope)
        until("refusal") { shows("Die Runde läuft noch.") }
    }

    /** A stream that delivered states starts the back-off again: every drop waits about a second, not 1, 2, 4 s. */
    @Test fun aLostConnectionIsShownAndTheStreamComesBack() {
        val opponent = table()
        var states = 0
        val track = a.client.onState!!
        // Counts the states that arrive, passing each on to the earlier listener.
        a.client.onState = { track(it); states++ }
        repeat(3) {
            val seen = states
            server.drop()
            until("lost") { shows("Verbindung verloren") }
            val lost = SystemClock.uptimeMillis()
            until("back") { a.client.connected.value && !shows("Verbindung verloren") }
            // Each reconnect must come within 3 s; if the back-off kept doubling, the third drop
            // would wait 4 s and fail here.
            assertTrue(SystemClock.uptimeMillis() - lost < 3_000)
            // A fresh state must arrive before the next drop, since only a stream that delivered
            // states starts the back-off again.
            until("state") { states > seen }
        }
        // After three drops an action must still pass the turn.
        ok(Target.Market(marketIndex(camel = true)))
        until("turn passed") { state.turn == 1 }
    }
}
