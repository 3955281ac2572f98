package de.zenlavia.jaipur.core

/** Was der Einsatz ergibt. [ok] sperrt oder gibt frei, [why] erklärt die Sperre. */
data class Move(
    val kind: String, // '' · 'take' · 'exchange' · 'sell'
    val label: String, // für den Knopf
    val ok: Boolean,
    val why: String = "",
)
