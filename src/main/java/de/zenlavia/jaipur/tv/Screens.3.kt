package de.zenlavia.jaipur.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.BonusToken
import de.zenlavia.jaipur.core.CardArt
import de.zenlavia.jaipur.core.Coin
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label

// Small round marker: green when the player is online, muted otherwise.
@Composable
private fun Dot(z: Boolean) {
    Box(
        Modifier
            .size(9.dp)
            .background(if (z) Ink.good else Color(0xFF5C4450), CircleShape),
    )
}

@Composable
private fun TableHead(
    state: GameState,
    state1: AppState,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Raum ${state.room}", 13.dp, Ink.dim)
        Label("Runde ${state.round}", 13.dp, Ink.dim)
        // Your wins are always shown first. A player with no entry in wins counts as 0.
        Label("${state.wins.getOrElse(state.you) { 0 }} : ${state.wins.getOrElse(state.opponent) { 0 }}", 16.dp, Ink.goldLight, FontWeight.Bold)
        Label("Siegel (bis ${state.target})", 12.dp, Ink.dim)
        // Pushes the deck count and buttons to the right edge.
        Spacer(Modifier.weight(1f))
        Label("Stapel ${state.deckCount}", 13.dp, Ink.dim)
        // Head indices 0, 1 and 2 follow the left-to-right button order, so focus movement over
        // the head row must use the same numbering.
        TvButton("Marken", state1.focus == Target.Head(0), compact = true)
        TvButton("Verlauf", state1.focus == Target.Head(1), compact = true)
        TvButton("Regeln", state1.focus == Target.Head(2), compact = true)
    }
}

@Composable
private fun PlayerLine(
    state: GameState,
    art: Art,
    i: Int,
    z: Boolean,
    f: Dp,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Dot(state.online.getOrElse(i) { false })
        Label(
            "${state.names.getOrElse(i) { "—" }}${if (z) " (du)" else ""}",
            15.dp,
            if (state.turn == i && !state.over) Ink.goldLight else Ink.text,
            FontWeight.Bold,
        )
        Label("${state.rupees(i)} Rupien", 14.dp, Ink.gold, FontWeight.Bold)
        if (!z) Label("${state.oppHand.size} Karten", 13.dp, Ink.dim)
        Label("${state.herd(i)} Kamele", 13.dp, Ink.dim)
        Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
            // Coins are drawn at 62% of f; for example, f = 40.dp gives 24.8.dp coins.
            state.tokens.getOrElse(i) { emptyList() }.forEach { Coin(art, CardArt.coin(it), f * 0.62f) }
            // A bonus token with a null value is drawn face down as "coin-back", while a token
            // with a known value shows its coin face.
            state.bonus.getOrElse(i) { emptyList() }.forEach { token: BonusToken -> Coin(art, token.value?.let { v -> CardArt.coin(v) } ?: "coin-back", f * 0.62f) }
            // One camel coin marks any prize above zero, whatever its amount.
            if ((state.camelPrize.getOrElse(i) { 0 }) > 0) Coin(art, "coin-camel", f * 0.62f)
        }
    }
}
