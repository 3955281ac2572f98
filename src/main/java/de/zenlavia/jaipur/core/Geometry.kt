package de.zenlavia.jaipur.core

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Merkt sich die Lage der Felder, um Bewegungen zwischen zwei Ständen zu bestimmen. */
class Geometry {
    val spots = mutableStateMapOf<Int, Rect>()
    private var before: Map<Int, Rect> = emptyMap()
    var origin: Offset = Offset.Zero
    var deck: Rect? = null

    /**
     * Writes only on change, so observers of the state map see no updates for identical bounds.
     */
    fun mark(id: Int, r: Rect) { if (spots[id] != r) spots[id] = r }

    /** Merkt, wo jedes Feld gerade lag. */
    fun freeze() { before = spots.toMap() }

    fun forget() { spots.clear(); before = emptyMap() }

    /** Von-Ort und Ziel einer Bewegung, relativ zu origin. Null heisst ohne Flug. */
    fun resolve(id: Int): Pair<Rect, Rect>? {
        val to = spots[id] ?: return null
        // A spot with no earlier position flies in from the deck. Without a deck there is no
        // flight.
        val from = before[id] ?: deck ?: return null
        val dx = from.left - to.left
        val dy = from.top - to.top
        // Moves under 2 px are skipped. For example, dx = 1 and dy = 1 gives 2 < 4, so there is no
        // flight.
        if (dx * dx + dy * dy < 4f) return null
        // Beide Rechtecke in denselben Bezugsrahmen verschieben.
        return from.translate(-origin.x, -origin.y) to to.translate(-origin.x, -origin.y)
    }
}
