package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.CardArt
import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.Coin
import de.zenlavia.jaipur.core.EmptySlot
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Pick
import de.zenlavia.jaipur.core.cardRect

// Draws the player's hand as a row of cards, followed by the herd.
@Composable
private fun HandRow(state: GameState, art: Art, app: AppState, pick: Pick, cardWidth: Dp, coinSize: Dp, spacing: Dp) {
    // goods picked from the market; hand cards of these goods are blocked once two market cells are taken
    val goodsInRow = pick.market.mapNotNull { state.market.getOrNull(it)?.good }.toSet()
    Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Bottom) {
        // The placeholder keeps the row's shape when the hand is empty, so the herd still follows
        // a slot.
        if (state.hand.isEmpty()) EmptySlot(cardWidth)
        // Keying by card id keeps each card's composed state with that card when the hand
        // reorders, while the selection and marks still go by index.
        state.hand.forEachIndexed { i, card ->
            key(card.id) {
                val sent = pick.hand.contains(i)
                Lifted(sent, cardWidth) {
                    Box(contentAlignment = Alignment.TopStart) {
                        CardFace(
                            art, card, cardWidth, selected = app.focus == Target.Hand(i), marked = sent,
                            blocked = pick.market.size >= 2 && card.good in goodsInRow,
                            flipSeed = 0L, hidden = card.id in app.flyingIds,
                            modifier = Modifier.onGloballyPositioned { c -> app.geo.mark(card.id, c.cardRect()) },
                        )
                        // A coin overhangs the card's top-right corner only when the card has a
                        // good and state.top returns a coin for it.
                        card.good?.let { g -> state.top(g)?.let { c -> Coin(art, CardArt.coin(c), coinSize * 0.86f, Modifier.align(Alignment.TopEnd).offset(coinSize * 0.24f, -coinSize * 0.18f)) } }
                    }
                }
            }
        }
        // With spacedBy, this spacer makes the hand-to-herd gap three times spacing.
        Spacer(Modifier.width(spacing))
        Herd(state, art, app, pick, cardWidth)
    }
}
