package de.zenlavia.jaipur.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Goods
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label

/** Warenliste: was noch in den Stapeln liegt. */
@Composable
fun StockOverlay(s: GameState) {
    OverlayScrim {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Label("Was noch in den Stapeln liegt", 26.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Index g runs over six goods and also indexes Goods.names and Goods.minSale, so both
            // must hold at least six entries or this throws.
            for (g in 0 until 6) {
                // A stock with fewer than six entries yields an empty list here, so that good
                // shows as "leer" instead of crashing.
                val cards = s.stock.getOrElse(g) { emptyList() }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    Box(Modifier.size(14.dp).background(Ink.good(g), RoundedCornerShape(3.dp)))
                    Spacer(Modifier.width(10.dp))
                    Label(Goods.names[g], 18.dp, Ink.text, FontWeight.Bold, modifier = Modifier.width(120.dp))
                    // Weight 1f lets the card list take the leftover width, keeping the
                    // minimum-sale label at the row's end.
                    Label(
                        if (cards.isEmpty()) "— leer —" else cards.joinToString(" · "),
                        18.dp,
                        if (cards.isEmpty()) Ink.bad else Ink.goldLight,
                        modifier = Modifier.weight(1f),
                    )
                    // The plural "n" is added only above one, e.g. 1 gives "ab 1 Karte" and 2
                    // gives "ab 2 Karten".
                    Label("ab ${Goods.minSale[g]} Karte${if (Goods.minSale[g] > 1) "n" else ""}", 14.dp, Ink.dim)
                }
            }
            Spacer(Modifier.height(12.dp))
            Label(
                "${s.emptyStacks()} von 3 Stapeln sind leer. Beim dritten ist die Runde vorbei — unabhängig davon, wer besser dasteht.",
                15.dp, Ink.dim,
            )
            Spacer(Modifier.height(8.dp))
            KeyHint("OK oder Zurück schließt")
        }
    }
}
