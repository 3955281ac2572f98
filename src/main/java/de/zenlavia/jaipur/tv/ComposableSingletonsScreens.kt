/*
 * Keeps the German rules screen as one composable lambda stored in an object field, so every
 * caller gets the same instance. The lambda remembers its own scroll state and lays out a heading,
 * six rule entries and a closing key hint in one vertically scrolling column.
 */
package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label

internal object ComposableSingletonsScreens {
    // Rules overlay content, scrollable.
    @JvmField
    val rules: @Composable () -> Unit = {
        val s = rememberScrollState()
        Column(Modifier.verticalScroll(s)) {
            Label("Jaipur — Spielregeln", 26.dp, Ink.goldLight, FontWeight.Bold)
            // Gap between the heading and the first rule entry.
            Spacer(Modifier.height(16.dp))
            // The entries follow a turn in order: choosing the move, taking, selling, the bonus,
            // the hand limit and the end of the round.
            RuleLine("Ein Zug: nehmen oder verkaufen",
                "Entweder du nimmst Karten aus dem Markt, oder du verkaufst — nie beides. Der Markt wird danach sofort wieder auf fünf aufgefüllt.")
            RuleLine("Nehmen",
                "Eine einzelne Warenkarte auf die Hand. Oder alle Kamele auf einmal in die Herde — Kamele liegen offen und zählen nicht zur Hand. Oder ein Tausch: mindestens zwei Karten aus dem Markt gegen ebenso viele eigene, wobei Kamele aus der Herde mitzählen. Was zurückgeht, darf nicht von der Sorte sein, die du gerade nimmst.")
            RuleLine("Verkaufen",
                "Beliebig viele Karten einer Sorte auf einmal. Für jede bekommst du die oberste Marke dieser Ware — und die Stapel werden von oben nach unten billiger. Diamant, Gold und Silber verkauft man erst ab zwei Karten.")
            RuleLine("Bonus",
                "Drei, vier oder fünf Karten auf einen Schlag bringen zusätzlich eine Bonusmarke. Ihr Wert bleibt verdeckt, bis die Runde vorbei ist — auch für dich.")
            // The seven-card limit leaves out camels, as the taking entry says.
            RuleLine("Die Hand", "Höchstens sieben Karten. Kamele zählen nicht mit.")
            RuleLine("Rundenende",
                "Sobald drei Warenstapel leer sind — oder der Markt sich nicht mehr auffüllen lässt. Dann bekommt die größere Herde fünf Rupien; bei Gleichstand niemand. Wer mehr Rupien hat, gewinnt die Runde und ein Siegel. Zwei Siegel sind das Spiel.")
            // A smaller gap sets the key hint apart from the last rule.
            Spacer(Modifier.height(6.dp))
            // Only names the keys that close the overlay; nothing in this lambda handles them.
            KeyHint("OK oder Zurück schließt")
        }
    }
}
