package de.zenlavia.jaipur.core

/** Eine Bonusmarke für [size] Karten; ihr Wert bleibt null, bis die Runde vorbei ist. */
data class BonusToken(val size: Int, val value: Int?)
