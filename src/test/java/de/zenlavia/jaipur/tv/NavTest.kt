/*
 * Checks Nav's focus grid against one fixed state parsed from JSON: build lays out only the rows
 * the player can use now, step gives null where no move exists, and primary picks where focus
 * starts.
 */
package de.zenlavia.jaipur.tv

import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Pick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The focus grid: which rows Nav.build lays out, how step moves and where focus starts. */
class NavTest {
    // Hand: diamond, diamond, cloth. Market: camel, gold, silver. Herd 1; diamond and cloth sell.
    private val s = GameState.from(
        JSONObject(
            """{"you":0,"turn":0,"phase":"play","herds":[1,0],"sellable":[0,3],"canCamels":true,
            "hand":[{"id":1,"good":0},{"id":2,"good":0},{"id":3,"good":3}],
            "market":[{"id":10,"good":6},{"id":11,"good":1},{"id":12,"good":2}]}""",
        ),
    )
    private val head = List(Nav.HEADS) { Target.Head(it) }
    private val market = List(3) { Target.Market(it) }
    private val hand = List(3) { Target.Hand(it) }

    @Test fun buildLaysOutOnlyWhatCanBeUsed() {
        // No state, the other seat's turn, a waiting room or an ended round leave nothing to act
        // on, so only the header row is built.
        for (st in listOf(null, s.copy(turn = 1), s.copy(waiting = true), s.copy(phase = "roundEnd")))
            assertEquals(Board(listOf(head)), Nav.build(st, Pick()))
        // Nothing picked: one pile per sellable good in sellable order, then market, hand and the
        // single action Act(1).
        assertEquals(Board(listOf(head, listOf(Target.Pile(0), Target.Pile(3)), market, hand, listOf(Target.Act(1)))), Nav.build(s, Pick()))
        // Pick(setOf(1, 2)) picks market slots 1 and 2; with nothing to sell the pile row goes,
        // and herd 1 adds the camel targets.
        val exchange = Nav.build(s.copy(sellable = emptyList(), canCamels = false), Pick(setOf(1, 2)))
        assertEquals(
            listOf(head, market, hand + Target.CamelLess + Target.CamelMore, listOf(Target.Act(0), Target.Act(2))),
            exchange.rows,
        )
        // An empty herd drops the camel targets; the pile row stays, so the hand is rows[3].
        assertEquals(hand, Nav.build(s.copy(herds = listOf(0, 0)), Pick(setOf(1, 2))).rows[3])
    }

    @Test fun stepKeepsTheColumnAndStopsAtEdges() {
        val b = Nav.build(s, Pick())
        assertEquals(Target.Market(1), Nav.step(b, Target.Market(0), 'r'))
        assertNull(Nav.step(b, Target.Market(0), 'l'))
        // The pile row has two entries, so column 2 falls back to its last one.
        assertEquals(Target.Pile(3), Nav.step(b, Target.Market(2), 'u'))
        assertEquals(Target.Hand(2), Nav.step(b, Target.Market(2), 'd'))
        // The no-pick action row holds only Act(1), so any column lands there.
        assertEquals(Target.Act(1), Nav.step(b, Target.Hand(2), 'd'))
        assertNull(Nav.step(b, Target.Act(1), 'd'))
        assertNull(Nav.step(b, Target.Head(0), 'u'))
        assertNull(Nav.step(b, Target.CamelMore, 'l'))
        assertNull(Nav.step(b, Target.Hand(0), 'x'))
    }

    @Test fun primaryPrefersMarketThenHandThenActions() {
        assertEquals(Target.Market(0), Nav.primary(Nav.build(s, Pick())))
        assertEquals(Target.Hand(0), Nav.primary(Board(listOf(head, hand, listOf(Target.Act(1))))))
        assertEquals(Target.Act(1), Nav.primary(Board(listOf(head, listOf(Target.Act(1))))))
        assertEquals(Target.Head(0), Nav.primary(Board(listOf(head))))
        assertNull(Nav.primary(Board(emptyList())))
    }
}
