package de.zenlavia.jaipur.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.EmptySlot
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.Card
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Pick

// The player's camel herd with its count; once two or more market cards are picked,
// buttons to trade fewer or more camels appear above it.
@Composable
private fun Herd(state: GameState, art: Art, app: AppState, pick: Pick, vh: Dp) {
    val herd = state.herd(state.you)
    Box(contentAlignment = Alignment.BottomCenter) {
        if (herd == 0) {
            EmptySlot(vh)
        } else {
            CardFace(art, Card(-2, 6), vh, highlighted = pick.camels > 0)
        }
        // A herd of 5 with 2 camels in the trade reads "5 · 2 im Tausch"; with none it reads just
        // "5".
        val text = if (pick.camels > 0) "$herd · ${pick.camels} im Tausch" else herd.toString()
        Label(
            text,
            vh * 0.15f,
            Ink.GoldLight,
            FontWeight.Bold,
            0,
            Modifier
                .padding(bottom = vh * 0.05f)
                .background(Color(0xB80C060A), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        )
        // Trade buttons need at least two picked market cards and a camel to give; an empty herd
        // hides them even with cards picked.
        if (pick.market.size >= 2 && herd > 0) {
            Row(
                Modifier.align(Alignment.TopCenter).padding(top = vh * 0.04f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TvButton("\u2212", app.focus == Target.CamelLess, small = true)
                TvButton("+", app.focus == Target.CamelMore, small = true)
            }
        }
    }
}

// Raises the content by a tenth of vh and draws it above its neighbours while lifted.
@Composable
private fun Lifted(lifted: Boolean, vh: Dp, content: @Composable () -> Unit) {
    // Animates over 160 ms; with vh of 120dp the content rises 12dp, and clearing lifted eases it
    // back to 0.
    val rise: State<Dp> = animateDpAsState(
        if (lifted) -vh * 0.1f else 0.dp,
        tween(160),
        label = "heraus",
    )
    // A negative y offset moves the content up. Offset shifts only the drawing, not the layout, so
    // neighbours keep their places, and zIndex 1 draws the raised content over them.
    Box(Modifier.zIndex(if (lifted) 1f else 0f).offset(y = rise.value)) {
        content()
    }
}
