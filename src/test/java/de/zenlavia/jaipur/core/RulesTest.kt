/*
 * Unit tests for the table rules, built on one fixed parsed state. Pick sets hold positions in the
 * hand and market, not card ids, and are fed through Turn.read. Each test compares the whole Move
 * (kind, label, whether it is allowed and why not), so a changed refusal text also fails. Other
 * tests check the Pick toggles, the defaults of GameState.from for missing fields, and how
 * Geometry pairs a card's earlier and current rectangles.
 */
package de.zenlavia.jaipur.core

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the table rests on: Turn, Pick, GameState.from and Geometry. */
class RulesTest {
    /**
     * The card ids are the list positions, for example cards(0, 0, 1) gives Card(0, 0), Card(1,
     * 0), Card(2, 1).
     */
    private fun cards(vararg goods: Int) = goods.mapIndexed { i, g -> Card(i, g) }

    // Hand: diamond, diamond, cloth, gold. Market: camel, diamond, silver, spice, leather. Herd 2.
    private val s = GameState.from(
        JSONObject(
            """{"you":0,"turn":0,"phase":"play","herds":[2,0],"stock":[[7,7,5],[6],[5],[5,3],[5],[4]],
            "hand":[{"id":1,"good":0},{"id":2,"good":0},{"id":3,"good":3},{"id":4,"good":1}],
            "market":[{"id":10,"good":6},{"id":11,"good":0},{"id":12,"good":2},{"id":13,"good":4},{"id":14,"good":5}]}""",
        ),
    )

    /**
     * m and h are positions in the market and hand, and c is how many camels are given.
     */
    private fun read(m: Set<Int> = emptySet(), h: Set<Int> = emptySet(), c: Int = 0, st: GameState = s) =
        Turn.read(st, Pick(m, h, c))

    private fun assertMove(kind: String, label: String, ok: Boolean, why: String, m: Move) =
        assertEquals(Move(kind, label, ok, why), m)

    /**
     * Covers no state, the opponent's turn (turn 1 while you are 0), waiting, and both ends. Each
     * reads as no move even with two diamonds picked, and so does an empty pick.
     */
    @Test fun inactiveStatesAndEmptyPicksReadAsNoMove() {
        val none = Move("", "—", false)
        for (st in listOf(null, s.copy(turn = 1), s.copy(waiting = true), s.copy(phase = Phase.ROUND_END), s.copy(phase = Phase.MATCH_END)))
            assertEquals(none, Turn.read(st, Pick(hand = setOf(0, 1))))
        assertEquals(none, read())
    }

    /**
     * Positions 0 and 2 are diamond and cloth. Two diamonds take the stack's top two tokens, 7 + 7
     * = 14. One cloth takes its top 5.
     */
    @Test fun sellingChecksOneGoodAndTheMinimum() {
        assertMove("sell", "Verkaufen", false, "Verkauft wird immer nur eine Sorte.", read(h = setOf(0, 2)))
        assertMove("sell", "Verkaufen", false, "Diamant verkauft man erst ab 2 Karten.", read(h = setOf(0)))
        assertMove("sell", "Diamant verkaufen · 14 Rupien", true, "", read(h = setOf(0, 1)))
        assertMove("sell", "Stoff verkaufen · 5 Rupien", true, "", read(h = setOf(2)))
    }

    /**
     * Market positions 0 and 1 are the camel and a diamond, so no kind is chosen. A seven-card
     * hand cannot take an eighth.
     */
    @Test fun takingOneGood() {
        assertMove("", "—", false, "Kamele nimmt man nur alle auf einmal.", read(m = setOf(0, 1)))
        assertMove("take", "Diamant nehmen", true, "", read(m = setOf(1)))
        val full = s.copy(hand = cards(0, 0, 1, 1, 2, 2, 3))
        assertMove("take", "Nehmen", false, "Mehr als sieben Handkarten gehen nicht.", read(m = setOf(1), st = full))
    }

    /**
     * In the first pick a diamond is both taken and given. A one-for-one is too small. Three taken
     * against one camel still needs two more given. Giving three for two gets the label "3 von 2".
     */
    @Test fun exchangeRefusalsAndAValidOne() {
        val why = "Was zurückgeht, darf nicht von der Sorte sein, die du nimmst."
        assertMove("exchange", "Tauschen", false, why, read(m = setOf(1, 2), h = setOf(0, 3)))
        assertMove("exchange", "Tauschen", false, "Ein Tausch geht über mindestens zwei Karten.", read(m = setOf(2), h = setOf(0)))
        assertMove("exchange", "Tauschen · 1 von 3", false, "Wähle 2 weitere zum Hergeben.", read(m = setOf(2, 3, 4), c = 1))
        assertMove("exchange", "Tauschen · 3 von 2", false, "Wähle 0 weitere zum Hergeben.", read(m = setOf(2, 3), h = setOf(0, 1, 3)))
        // Camels given do not shrink the hand, so six cards plus two taken would be eight.
        val six = s.copy(hand = cards(0, 0, 1, 1, 3, 3))
        assertMove("exchange", "Tauschen", false, "Mehr als sieben Handkarten gehen nicht.", read(m = setOf(2, 3), c = 2, st = six))
        // Silver and spice are taken for one diamond plus one camel.
        assertMove("exchange", "2 Karten tauschen", true, "", read(m = setOf(2, 3), h = setOf(0), c = 1))
    }

    /**
     * toggleHand keeps the market and camels, but toggleMarket drops the hand and camel count.
     * pickAll on hand position 0 selects both diamonds and clears the rest, and a second call on
     * that full selection clears the pick.
     */
    @Test fun pickToggles() {
        val p = Pick().toggleMarket(1).toggleMarket(2).toggleHand(0).copy(camels = 1)
        assertEquals(Pick(setOf(1, 2), setOf(0), 1), p)
        assertEquals(Pick(setOf(1, 2), emptySet(), 1), p.toggleHand(0))
        assertEquals(Pick(setOf(2)), p.toggleMarket(1))
        assertEquals(Pick(hand = setOf(0, 1)), Turn.pickAll(s, 0, p))
        assertEquals(Pick(), Turn.pickAll(s, 0, Pick(hand = setOf(0, 1))))
    }

    /**
     * With no fields at all, roundWon and winner are -1, target is 2, herds are 0, and the lists
     * are empty.
     */
    @Test fun stateDefaultsAndNesting() {
        val empty = GameState.from(JSONObject())
        assertEquals(listOf(-1, -1, 2, 0), listOf(empty.roundWon, empty.winner, empty.target, empty.herd(0)))
        assertEquals(listOf(emptyList<Card>(), emptyList()), listOf(empty.hand, empty.stock))
        val o = GameState.from(
            JSONObject(
                """{"you":1,"oppHand":[{"id":4}],"market":[{"id":5,"good":6}],"stock":[[5,3],[]],
                "bonus":[[],[{"size":3},{"size":4,"value":null},{"size":5,"value":8}]]}""",
            ),
        )
        assertEquals(listOf(BonusToken(3, null), BonusToken(4, null), BonusToken(5, 8)), o.bonus[1])
        assertEquals(Card(4, null), o.oppHand[0])
        assertEquals(true, o.market[0].isCamel)
        // You are 1, so the opponent is 0. Stack [5, 3] tops at 5, and asking 9 cards' worth of it
        // sums all tokens to 8. The empty second stack tops at null and counts as one empty stack.
        assertEquals(listOf(0, 5, null, 8, 1), listOf(o.opponent, o.top(0), o.top(1), o.worth(0, 9), o.emptyStacks()))
    }

    /**
     * A card resolves only once it has a start: its frozen earlier rectangle or else the deck.
     * Both ends are shifted by origin, so the deck (10, 20, 60, 90) less (10, 20) is (0, 0, 50,
     * 70).
     */
    @Test fun geometryResolvesFlights() {
        val g = Geometry()
        val hand = Rect(100f, 200f, 150f, 270f)
        g.mark(1, hand)
        assertNull("no earlier place and no deck", g.resolve(1))
        g.deck = Rect(10f, 20f, 60f, 90f)
        g.origin = Offset(10f, 20f)
        assertEquals(Rect(0f, 0f, 50f, 70f) to hand.translate(-10f, -20f), g.resolve(1))
        // freeze keeps the current rectangles as start places. A later mark that moves under 2 px
        // resolves to null, while a move of 40 px flies from the frozen place.
        g.freeze()
        g.mark(1, hand.translate(1f, 1f))
        assertNull("a move under 2 px", g.resolve(1))
        g.mark(1, hand.translate(40f, 0f))
        assertEquals(hand.translate(-10f, -20f), g.resolve(1)!!.first)
        assertNull(g.resolve(2))
        // forget drops the frozen places, so the next mark flies from the deck again.
        g.forget()
        assertEquals(Rect(0f, 0f, 50f, 70f), g.resolve(1.also { g.mark(it, hand) })!!.first)
    }
}
