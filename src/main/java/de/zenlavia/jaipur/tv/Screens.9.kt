package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label

@Composable
fun ResultOverlay(state: GameState) {
    OverlayScrim {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Order matters: the match checks come first, so a finished match shows the match
            // result instead of the round result. A negative index means a draw.
            val heading = when {
                state.matchOver && state.winner < 0 -> "Unentschieden"
                state.matchOver && state.winner == state.you -> "Du gewinnst das Spiel!"
                state.matchOver -> "${state.names.getOrElse(state.winner) { "?" }} gewinnt das Spiel"
                state.roundWon < 0 -> "Runde unentschieden"
                state.roundWon == state.you -> "Runde gewonnen"
                else -> "Runde verloren"
            }
            Label(heading, 30.dp, Ink.goldLight, FontWeight.Bold, TextAlign.Center)
            Spacer(Modifier.height(16.dp))
            val you = state.you
            val opp = state.opponent
            // Each helper uses getOrElse, so a player index missing from a list shows 0 instead of
            // throwing.
            fun goodSum(p: Int) = state.tokens.getOrElse(p) { emptyList() }.sum()
            // A bonus token with a null value counts as 0 toward the sum.
            fun bonusSum(p: Int) = state.bonus.getOrElse(p) { emptyList() }.sumOf { it.value ?: 0 }
            fun camels(p: Int) = state.camelCount.getOrElse(p) { 0 }
            // The "(+5)" suffix is fixed text shown whenever camelPrize is above 0. It does not
            // print the stored amount.
            fun green(p: Int) = state.camelPrize.getOrElse(p) { 0 } > 0
            TallyRow("", state.names.getOrElse(you) { "Du" }, state.names.getOrElse(opp) { "Gegner" }, header = true)
            TallyRow("Warenmarken", goodSum(you).toString(), goodSum(opp).toString())
            TallyRow("Bonusmarken", bonusSum(you).toString(), bonusSum(opp).toString())
            TallyRow(
                "Kamele",
                "${camels(you)}${if (green(you)) " (+5)" else ""}",
                "${camels(opp)}${if (green(opp)) " (+5)" else ""}",
            )
            TallyRow(
                "Rupien",
                state.score.getOrElse(you) { 0 }.toString(),
                state.score.getOrElse(opp) { 0 }.toString(),
                highlight = true,
            )
            TallyRow(
                "Siegel",
                state.wins.getOrElse(you) { 0 }.toString(),
                state.wins.getOrElse(opp) { 0 }.toString(),
            )
            Spacer(Modifier.height(10.dp))
            Label("Spiel bis ${state.target} Siegel", 15.dp, Ink.dim)
            Spacer(Modifier.height(20.dp))
            TvButton(if (state.matchOver) "Neues Spiel" else "Nächste Runde", true)
            Spacer(Modifier.height(12.dp))
            KeyHint("OK bestätigt")
        }
    }
}

@Composable
private fun TallyRow(label: String, a: String, b: String, header: Boolean = false, highlight: Boolean = false) {
    Row(
        modifier = Modifier.width(460.dp).padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val size = if (header) 13.dp else 17.dp
        val col = if (highlight) Ink.goldLight else Ink.dim
        Label(label, size, col, if (highlight) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
        // a is your column and b the opponent's, matching the header row. The two 110 dp columns
        // leave 240 dp of the 460 dp row for the weighted label.
        for (t in listOf(a, b)) {
            Label(
                t, size,
                if (header) Ink.dim else if (highlight) Ink.goldLight else Ink.text,
                FontWeight.Bold,
                TextAlign.End,
                Modifier.width(110.dp),
            )
        }
    }
}
