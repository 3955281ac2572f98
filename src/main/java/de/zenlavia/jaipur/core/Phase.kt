package de.zenlavia.jaipur.core

/** Die Phasen, die zählen. */
object Phase {
    /**
     * Plain string constants; a misspelt phase string matches none of these.
     */
    const val PLAY = "play"
    const val ROUND_END = "roundEnd"
    const val MATCH_END = "matchEnd"
}
