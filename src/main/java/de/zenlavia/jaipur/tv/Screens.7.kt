package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.Move
import de.zenlavia.jaipur.core.Pick
import de.zenlavia.jaipur.core.Turn

/**
 * Statuszeile mit den Aktions-Buttons des aktuellen Zugs und einem Bedienhinweis.
 */
@Composable
private fun ActionRow(state: GameState, app: AppState, pick: Pick) {
    // Read once per composition so that the status text, its colour and the action button all
    // reflect the same move.
    val m = Turn.read(state, pick)
    Row(Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {

        // A non-empty why is a rejection reason, so it is drawn in the error colour and statusText
        // shows it.
        Label(statusText(state, m), 16.dp, if (m.why.isEmpty()) Ink.text else Ink.bad)
        Spacer(Modifier.width(14.dp))

        if (m.kind != "") {
            // Each button keeps its own fixed Act index whether or not the others are shown, so
            // focus targets never shift.
            TvButton(
                m.label, app.focus == Target.Act(0), enabled = m.ok,
                important = true,
            )
            Spacer(Modifier.width(8.dp))
        }
        if (state.canCamels) {
            TvButton("Kamele nehmen", app.focus == Target.Act(1), important = true)
            Spacer(Modifier.width(8.dp))
        }
        if (!pick.empty) {
            TvButton("Auswahl aufheben", app.focus == Target.Act(2), important = true)
            Spacer(Modifier.width(8.dp))
        }
        Label(hintText(app, pick), 14.dp, Ink.dim)
    }
}

/**
 * Order matters: waiting and round end take precedence over turn state, and a rejection reason
 * takes precedence over "Bereit".
 */
private fun statusText(s: GameState, m: Move): String {
    if (s.waiting)  return "Warte auf die zweite Person — Raumcode ${s.room}"
    if (s.over) {
        return when {
            // A negative roundWon means no winner; an index outside names falls back to "?".
            s.roundWon < 0 -> "Runde unentschieden."
            else           -> "${s.names.getOrElse(s.roundWon) { "?" }} gewinnt die Runde."
        }
    }
    if (!s.myTurn) return "${s.names.getOrElse(s.opponent) { "Gegner" }} ist am Zug."
    if (m.why.isNotEmpty()) return m.why
    if (m.ok) return "Bereit."
    return "Du bist am Zug — nehmen, tauschen oder verkaufen."
}

/**
 * First match wins, so a multi-card market pick keeps its toggle hint even while a pile has focus.
 */
private fun hintText(app: AppState, pick: Pick): String = when {
    app.focus == null         -> "▲ Marken · Verlauf · Regeln"
    pick.market.size >= 2     -> "◀▶▲▼ wählen · OK an- und abwählen"
    app.focus is Target.Pile  -> "OK wählt alle Karten dieser Sorte"
    else                      -> "◀▶▲▼ wählen · OK bestätigen"
}

@Composable
fun RulesOverlay() {
    OverlayScrim {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Label("Regeln", 26.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            KeyHint("OK oder Zurück schließt")
        }
    }
}

@Composable
fun LogOverlay(log: List<String>) {
    OverlayScrim {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Label("Verlauf", 26.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(14.dp))
            // Neueste oben.
            if (log.isEmpty()) Label("Noch nichts passiert.", 16.dp, Ink.dim)
            log.asReversed().forEach {
                Label(it, 16.dp, Ink.dim, modifier = Modifier.padding(vertical = 3.dp))
            }
            Spacer(Modifier.height(6.dp))
            KeyHint("OK oder Zurück schließt")
        }
    }
}
