package de.zenlavia.jaipur.tv

import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Pick
import de.zenlavia.jaipur.core.Turn

// Focus grid for D-pad navigation. Rows: head row, sellable piles, market,
// hand (plus the camel slider), actions. Arrow keys move within and between rows.
internal object Nav {

    // Number of targets in the head row.
    const val HEADS = 3

    fun build(s: GameState?, pick: Pick): Board {
        val head = List(HEADS) { Target.Head(it) }
        // With no game, a waiting game or a finished game, only the head row exists, so focus can
        // never reach the market or hand.
        if (s == null || s.waiting || s.over) return Board(listOf(head))

        val rows = mutableListOf<List<Target>>(head)
        // Only the head row while it is not your turn.
        if (!Turn.active(s)) return Board(rows)
        rows += s.sellable.map { Target.Pile(it) }
        rows += s.market.indices.map(Target::Market)
        val hand = s.hand.indices.map<Int, Target>(Target::Hand).toMutableList()
        // The camel slider shares the hand row; it appears once two or more
        // market cards are marked and the herd has camels.
        if (pick.market.size >= 2 && s.herd(s.you) > 0) {
            hand += listOf(Target.CamelLess, Target.CamelMore)
        }
        rows += hand
        val act = mutableListOf<Target>()
        // 0 when the pick reads as a move, 1 when camels can be taken,
        // 2 when something is marked.
        if (Turn.read(s, pick).kind.isNotEmpty()) act += Target.Act(0)
        if (s.canCamels) act += Target.Act(1)
        if (!pick.empty) act += Target.Act(2)
        if (act.isNotEmpty()) rows += act
        // Empty rows are dropped so up and down never land on a row with no targets. For example,
        // having nothing sellable removes the pile row.
        return Board(rows.filter { it.isNotEmpty() })
    }

    // Initial focus: first market card, else first hand card, else first
    // action, else whatever comes first.
    fun primary(b: Board): Target? =
        b.all.firstOrNull { it is Target.Market }
            ?: b.all.firstOrNull { it is Target.Hand }
            ?: b.all.firstOrNull { it is Target.Act }
            ?: b.all.firstOrNull()

    /**
     * Vertical moves keep the column, clamped to the new row's length: column 4 into a two-target
     * row lands on index 1. Returns null past an edge, for a target not on the board, or for a
     * direction other than l, r, u or d.
     */
    fun step(b: Board, from: Target, dir: Char): Target? {
        val r = b.rows.indexOfFirst { it.contains(from) }
        if (r < 0) return null
        val row = b.rows[r]
        val i = row.indexOf(from)
        return when (dir) {
            'l' -> row.getOrNull(i - 1)
            'r' -> row.getOrNull(i + 1)
            'u' -> b.rows.getOrNull(r - 1)?.let { it[minOf(i, it.lastIndex)] }
            'd' -> b.rows.getOrNull(r + 1)?.let { it[minOf(i, it.lastIndex)] }
            else -> null
        }
    }
}
