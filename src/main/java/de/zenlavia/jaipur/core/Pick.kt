package de.zenlavia.jaipur.core

/**
 * Was der Besucher geklickt hat: Indizes im Markt, Indizes in der Hand und die Zahl der Kamele.
 *
 * Unveränderlich: jeder Klick gibt einen neuen Stand zurück. [toggleMarket] leert Hand und Kamele,
 * sobald weniger als zwei Marktkarten gewählt sind.
 */
data class Pick(
    val market: Set<Int> = emptySet(),
    val hand: Set<Int> = emptySet(),
    val camels: Int = 0,
) {
    val empty: Boolean get() = market.isEmpty() && hand.isEmpty() && camels == 0

    /**
     * Fewer than two market cards allow no exchange, so hand and camel choices are dropped.
     */
    fun toggleMarket(i: Int): Pick {
        val next = if (i in market) market - i else market + i
        return copy(
            market = next,
            hand = if (next.size < 2) emptySet() else hand,
            camels = if (next.size < 2) 0 else camels,
        )
    }

    /**
     * Leaves market and camels untouched, so an exchange under way keeps its taken cards.
     */
    fun toggleHand(i: Int): Pick = copy(
        hand = if (i in hand) hand - i else hand + i,
    )
}
