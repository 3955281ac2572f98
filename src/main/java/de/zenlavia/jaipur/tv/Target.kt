package de.zenlavia.jaipur.tv

// Everything the focus can land on.
sealed interface Target {
    data class Head(val index: Int) : Target
    /**
     * Holds an element of GameState.sellable, not its position in that list.
     */
    data class Pile(val good: Int) : Target
    data class Market(val i: Int) : Target
    data class Hand(val i: Int) : Target
    data class Act(val index: Int) : Target // 0=OK 1=Kamele 2=Abbrechen
    data object CamelLess : Target
    data object CamelMore : Target
}
