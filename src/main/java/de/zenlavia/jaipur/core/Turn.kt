/*
 * Works out locally, from the game state and the current Pick, which move the selection makes and
 * whether it is allowed. It returns a Move with a button label and, when the move is blocked, a
 * German reason. read applies its checks in a fixed order: no active turn or an empty pick, then a
 * sale, the camel guard, a single take, and the exchange rules. The first check that matches
 * decides the result. pickAll builds a Pick holding every hand card of one good.
 */
package de.zenlavia.jaipur.core

/**
 * Prüft lokal, ob die aktuelle Auswahl einen gültigen Zug ergibt, und beschriftet ihn.
 */
object Turn {
    const val HAND_LIMIT = 7

    const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun active(s: GameState?): Boolean =
        s != null && !s.over && !s.waiting && s.myTurn

    fun read(s: GameState?, p: Pick): Move {
        if (!active(s) || s == null) return Move("", "—", false)
        if (p.empty) return Move("", "—", false)

        val m = p.market.sorted()
        val h = p.hand.sorted()
        val give = h.size + p.camels

        // With no market cards chosen, the pick counts as a sale; getOrNull drops hand indices
        // that fall outside s.hand.
        if (m.isEmpty()) {
            val kinds = h.mapNotNull { s.hand.getOrNull(it)?.good }.toSet()
            if (kinds.size > 1) {
                return Move("sell", "Verkaufen", false, "Verkauft wird immer nur eine Sorte.")
            }
            val g = kinds.first()
            if (h.size < Goods.minSale[g]) {
                return Move("sell", "Verkaufen", false, "${Goods.names[g]} verkauft man erst ab ${Goods.minSale[g]} Karten.")
            }
            return Move("sell", "${Goods.names[g]} verkaufen · ${s.worth(g, h.size)} Rupien", true)
        }

        // Any camel among the chosen market cards blocks every kind of move.
        if (m.any { s.market.getOrNull(it)?.isCamel == true }) {
            return Move("", "—", false, "Kamele nimmt man nur alle auf einmal.")
        }
        // One market card with nothing given is a take, blocked once the hand already holds
        // HAND_LIMIT or more cards.
        if (m.size == 1 && h.isEmpty() && p.camels == 0) {
            if (s.hand.size >= HAND_LIMIT) {
                return Move("take", "Nehmen", false, "Mehr als sieben Handkarten gehen nicht.")
            }
            val g = s.market[m[0]].good ?: return Move("", "—", false)
            return Move("take", "${Goods.names[g]} nehmen", true)
        }

        val marketGoods = m.mapNotNull { s.market.getOrNull(it)?.good }.toSet()
        if (h.any { s.hand.getOrNull(it)?.good in marketGoods }) {
            return Move("exchange", "Tauschen", false, "Was zurückgeht, darf nicht von der Sorte sein, die du nimmst.")
        }
        if (m.size < 2) {
            return Move("exchange", "Tauschen", false, "Ein Tausch geht über mindestens zwei Karten.")
        }
        // Example: 3 market cards against 1 hand card and 1 camel gives 2, so left is 1;
        // coerceAtLeast keeps left at 0 when more is given than taken.
        if (give != m.size) {
            val left = (m.size - give).coerceAtLeast(0)
            return Move("exchange", "Tauschen · ${give} von ${m.size}", false, "Wähle $left weitere zum Hergeben.")
        }
        // Given camels do not shrink the hand, so only h counts: 6 in hand, 1 given and 3 taken
        // makes 8, which is over the limit.
        if (s.hand.size - h.size + m.size > HAND_LIMIT) {
            return Move("exchange", "Tauschen", false, "Mehr als sieben Handkarten gehen nicht.")
        }
        return Move("exchange", "${m.size} Karten tauschen", true)
    }

    /** Wählt alle Handkarten einer Sorte; ist genau diese Auswahl schon getroffen, wird sie geleert. */
    fun pickAll(s: GameState, good: Int, p: Pick): Pick {
        val all = s.hand.mapIndexedNotNull { i, c -> if (c.good == good) i else null }.toSet()
        // Picking the same good again clears the hand selection; either way the new Pick drops any
        // chosen market cards and camels.
        val h = if (all == p.hand) emptySet() else all
        return Pick(hand = h)
    }
}
