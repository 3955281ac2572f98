package de.zenlavia.jaipur.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.CardArt
import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.Coin
import de.zenlavia.jaipur.core.EmptyCoin
import de.zenlavia.jaipur.core.EmptySlot
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Goods
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.ringed

// The opponent's hand, shown as a row of card faces (or an empty slot).
@Composable
private fun OppHand(state: GameState, art: Art, size: Dp, gap: Dp) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top
    ) {
        // An empty hand still shows one slot, so the row keeps its height.
        if (state.oppHand.isEmpty()) EmptySlot(size)
        // Keying by card id keeps each face's composition tied to its card when cards leave or
        // reorder.
        state.oppHand.forEach { key(it.id) { CardFace(art, it, size) } }
    }
}

// The six goods piles: top coin, goods name and how many coins are left.
@Composable
private fun StockRow(state: GameState, art: Art, app: AppState, size: Dp, gap: Dp) {
    // The piles sit twice the card gap apart; a gap of 8dp gives 16dp. The same 2 is the swatch
    // corner radius in dp.
    val step = 2f
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap * step), verticalAlignment = Alignment.Top
    ) {
        for (g in 0..5) {
            // A stock list shorter than six yields no pile for the missing indices, which then
            // show as empty instead of throwing.
            val pile = state.stock.getOrNull(g) ?: emptyList()
            val sellable = state.sellable.contains(g)
            val focused = app.focus == Target.Pile(g)
            val corner = 10.dp
            Column(
                Modifier.ringed(focused, corner).background(
                    if (sellable) Ink.gold.copy(0.14f) else Color.Transparent, RoundedCornerShape(corner)
                ).padding(horizontal = 6.dp, vertical = 3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (pile.isEmpty()) EmptyCoin(size)
                else Coin(art, CardArt.coin(pile[0]), size)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The swatch is 17% of the coin size; at 60dp that is about 10dp.
                    Box(
                        Modifier.size(size * 0.17f).background(Ink.good(g), RoundedCornerShape(Dp(step)))
                    )
                    Spacer(Modifier.width(4.dp))
                    Label(Goods.names[g], size * 0.3f, Ink.dim, maxLines = 1)
                }
                Label(
                    if (pile.isEmpty()) "leer" else "noch ${pile.size}",
                    size * 0.28f,
                    if (pile.isEmpty()) Ink.bad else Ink.gold,
                    FontWeight.Bold
                )
            }
        }
    }
}
