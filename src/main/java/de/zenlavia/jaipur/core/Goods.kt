package de.zenlavia.jaipur.core

/** Die sechs Waren und das Kamel, nach Index. */
object Goods {
    const val COUNT = 6
    /**
     * Goods use indices 0 to 5 and the camel takes the next index. minSale therefore has no camel
     * entry.
     */
    const val CAMEL = 6
    val keys = listOf("diamond", "gold", "silver", "cloth", "spice", "leather", "camel")

    val hues = listOf(
        0xFF5E8FB8, 0xFFC68C2A, 0xFF8C99A4, 0xFFB03372,
        0xFFCC6522, 0xFF8A5729, 0xFFB08B4F
    )

    /** Mindestmenge fuer einen Verkauf je Ware. */
    val minSale = listOf(2, 2, 2, 1, 1, 1)

    /**
     * Null means a hidden card. Out-of-range indices are clamped, so -1 gives Diamant and 9 gives
     * Kamel.
     */
    fun name(good: Int?): String = good?.let { names[it.coerceIn(0, CAMEL)] } ?: "verdeckt"

    val names = listOf("Diamant", "Gold", "Silber", "Stoff", "Gewürz", "Leder", "Kamel")
}
