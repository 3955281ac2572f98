package de.zenlavia.jaipur.tv

/**
 * A board: rows of focusable targets, top to bottom.
 */
data class Board(val rows: List<List<Target>>) {
    /**
     * Computed once per board, so has is a linear scan of this list.
     */
    val all: List<Target> = rows.flatten()

    fun has(t: Target) = t in all
}
