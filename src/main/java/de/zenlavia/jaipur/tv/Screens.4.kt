package de.zenlavia.jaipur.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.EmptySlot
import de.zenlavia.jaipur.core.cardRect
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.Pick

@Composable
private fun MarketRow(s: GameState, art: Art, app: AppState, p: Pick,
                      ch: Float, gap: Float) {
  Row(horizontalArrangement = Arrangement.spacedBy(gap),
      verticalAlignment = Alignment.Bottom) {
    DeckPile(s, art, app, ch)
    // With spacedBy this spacer yields three gaps between deck and market, so gap 8 gives 24 dp.
    Spacer(Modifier.width(gap))
    s.market.forEachIndexed { i, c ->
      key(c.id) {
        Lifted(i in p.market, ch) {
          CardFace(art, c, ch, app.focus == Target.Market(i), i in p.market,
            hot = c.isCamel && p.market.isNotEmpty(), flying = c.id in app.flyingIds,
            modifier = Modifier.onGloballyPositioned {
              // The rect is recorded under the card's id whenever layout places it.
              app.geo.mark(c.id, it.cardRect())
            })
        }
      }
    }
    // Fill the market up to five slots.
    repeat(5 - s.market.size) { EmptySlot(ch) }
  }
}

@Composable
private fun DeckPile(s: GameState, art: Art, app: AppState, ch: Float) {
  Box(Modifier.onGloballyPositioned { app.geo.setDeck(it.cardRect()) },
      contentAlignment = Alignment.BottomCenter) {
    CardFace(art, null, ch)
    // Sizes scale with ch, so ch 100 gives 16 dp text lifted 5 dp.
    Label(s.deckCount.toString(), (0.16f * ch).dp, Ink.goldLight,
      FontWeight.Bold,
      modifier = Modifier.padding(bottom = (0.05f * ch).dp)
        .background(Color(0xB80C060A), RoundedCornerShape(6.dp))
        .padding(horizontal = 6.dp, vertical = 1.dp))
  }
}
