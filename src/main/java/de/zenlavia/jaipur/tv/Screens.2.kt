package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Pick

import kotlin.ranges.coerceIn

@Composable
fun TableScreen(s: GameState, art: Art, app: AppState, pick: Pick) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 6.dp)) {
        val density = LocalDensity.current
        // Height taken by everything that is not a card row; starts with a guess
        // and is refined once the fixed rows have been measured.
        var chrome by remember { mutableStateOf(150.dp) }
        var headHeight by remember { mutableIntStateOf(0) }
        var actionHeight by remember { mutableIntStateOf(0) }
        var oppLineHeight by remember { mutableIntStateOf(0) }
        // Keyed on the three measured heights, so chrome is recomputed only when one of them
        // changes after layout, which recomposes with the refined card size.
        LaunchedEffect(headHeight, actionHeight, oppLineHeight) {
            chrome = with(density) { (headHeight + actionHeight + oppLineHeight).toDp() }
        }
        // The divisor turns the free height into one card height. For example, 700dp tall with
        // 150dp of chrome gives 550 / 3.18 ≈ 173dp. If chrome exceeds maxHeight the result is
        // negative, and coerceIn lifts it to 52dp.
        val byHeight = (maxHeight - chrome) / 3.1799998f
        // Width limit: 1000dp wide gives (1000 - 24) / 5.712 ≈ 171dp. The smaller of the two
        // limits wins, so 171dp here.
        val byWidth = (maxWidth - 24.dp) / 5.712f
        val cardHeight = minOf(byHeight, byWidth).coerceIn(52.dp, 190.dp)
        val cardWidth = cardHeight * 0.714f
        val small = cardHeight * 0.36f
        val gap = (cardWidth * 0.09f).coerceIn(3.dp, 12.dp)
        // Hands the card height to app only when it changes, not on every recomposition.
        LaunchedEffect(cardHeight) {
            app.cardSize = cardHeight
        }
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth().onGloballyPositioned { headHeight = it.size.height }) {
                TableHead(s, app)
            }
            // weight(1f) gives the card rows whatever height the header and action row leave over.
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.onGloballyPositioned { oppLineHeight = it.size.height }) {
                    PlayerLine(s, art, s.opponent, false, small)
                }
                Spacer(Modifier.height(gap))
                OppHand(s, art, cardHeight * 0.56f, gap)
                Spacer(Modifier.height(gap * 2))
                StockRow(s, art, app, small, gap)
                Spacer(Modifier.height(gap * 2))
                MarketRow(s, art, app, pick, cardHeight, gap)
                Spacer(Modifier.height(gap * 2))
                HandRow(s, art, app, pick, cardHeight, small, gap)
                Spacer(Modifier.height(gap))
                PlayerLine(s, art, s.you, true, small)
            }
            Column(
                Modifier.fillMaxWidth().onGloballyPositioned { actionHeight = it.size.height },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ActionRow(s, app, pick)
            }
        }
    }
}

@Composable
private fun OppHand(state: GameState, art: Art, width: Dp, gap: Dp) {
    val count = state.players[state.opponent].hand.size
    val card = width
    // Negative start padding overlaps neighbours by 14% of the card, and never by less than 6dp.
    val overlap = (-card * 0.14f).coerceAtMost(-6.dp)
    // For 5 cards tilt is 4, so the outer cards turn ±32 degrees. For 0 or 1 card tilt stays 1.
    val tilt = (count - 1).coerceAtLeast(1)
    Row {
        for (i in 0 until count) {
            // Fan the backs in an arc instead of laying them flat: the outer
            // cards tilt outward and sit a little lower, like a hand of cards.
            val phase = if (count == 1) 0f else 2f * i / (count - 1) - 1f
            Box(
                Modifier
                    .then(if (i > 0) Modifier.padding(start = overlap) else Modifier)
                    .offset(y = (phase * phase * card * 0.10f))
                    .rotate(phase * 8f * tilt)
            ) {
                CardBack(art.back, modifier = Modifier.height(card))
            }
        }
    }
}
