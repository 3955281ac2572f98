/*
 * Holds the interface's fixed colours, each given as an ARGB constant, plus a lookup of each
 * good's hue.
 */
package de.zenlavia.jaipur.core

import androidx.compose.ui.graphics.Color

/** Farben der Oberfläche. */
object Ink {
    val felt = Color(0xFF2C1420)
    val feltTop = Color(0xFF4A2130)
    val feltDeep = Color(0xFF160C12)
    val panel = Color(0xC7261220)
    val panelEdge = Color(0x47D9A441)
    val gold = Color(0xFFD9A441)
    val goldLight = Color(0xFFF6D78A)
    val text = Color(0xFFF6ECE0)
    val dim = Color(0xFFB3A08F)
    val bad = Color(0xFFE8776A)
    val good = Color(0xFF7FC79A)
    val backdrop = Color(0xD90C0509)

    /**
     * Indices are clamped, so -1 gives the diamond hue and 9 gives the camel hue.
     */
    fun good(g: Int) = Color(Goods.hues[g.coerceIn(0, Goods.CAMEL)])
}
