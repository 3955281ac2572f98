package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.Card
import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label

/**
 * Focus follows lobbyRow (0 quick game, 1 room code and join, 2 rules) and lobbyCol within row 1.
 * While editingCode is set, no button shows focus.
 */
@Composable
fun LobbyScreen(app: AppState, art: Art) {
    Anpassen(Modifier.fillMaxSize()) {
        Column(Modifier.padding(44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center) {
            Label("EIN HANDELSDUELL FÜR ZWEI", size = 14.dp, color = Ink.dim, weight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Label("JAIPUR", size = 48.dp, color = Ink.goldLight, weight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            Label("Fünf Karten liegen im Basar. Wer sammelt, verkauft teuer — aber jede Ware wird mit jedem Verkauf billiger.",
                size = 17.dp, color = Ink.dim, align = TextAlign.Center, modifier = Modifier.width(700.dp))
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                for (t in listOf(0, 1, 3, 4, 6))
                    CardFace(art, Card(-1, t), 104.dp)
            }
            Spacer(Modifier.height(28.dp))
            // Hauptmenue: Schnelles Spiel / Raum beitreten / Regeln.
            TvButton("Schnelles Spiel", app.lobbyRow == 0 && !app.editingCode)
            Spacer(Modifier.height(16.dp))
            Label("— oder gemeinsam im Raum —", size = 14.dp, color = Ink.dim)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Column 4 is the join button. Clamping to 3 keeps the last code slot marked while
                // that button has focus, and null hides the marker outside row 1.
                CodeBox(app.code, if (app.lobbyRow == 1) app.lobbyCol.coerceAtMost(3) else null,
                    editing = app.editingCode)
                Spacer(Modifier.width(14.dp))
                TvButton("Beitreten", app.lobbyRow == 1 && app.lobbyCol == 4 && !app.editingCode)
            }
            Spacer(Modifier.height(16.dp))
            TvButton("Regeln", app.lobbyRow == 2 && !app.editingCode, quiet = true)
            Spacer(Modifier.height(20.dp))
            // The order sets priority: a running join hides any error, an error hides the
            // image-loading notice, and otherwise the line stays empty.
            Label(when {
                app.joining -> "Verbinde…"
                app.joinError != null -> app.joinError!!
                !app.artReady -> "Bilder werden geladen…"
                else -> ""
            }, size = 15.dp, color = if (app.joinError != null) Ink.bad else Ink.dim)
            Spacer(Modifier.height(10.dp))
            KeyHint("▲▼ wählen · ◀▶ im Raumcode · OK bestätigen")
        }
    }
}

// ─── Spielfeld ────────────────────────────────────────────────────────────────

private const val OPP = 0.56f
