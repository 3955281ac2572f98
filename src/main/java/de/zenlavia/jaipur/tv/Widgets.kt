/*
 * Compose widgets for the remote-controlled screens: buttons, key hints, the room-code boxes, the
 * overlay panel, a rules paragraph and a card back. None of them takes focus or handles keys
 * itself. The caller passes whether an item is focused, being edited or enabled, and focus is
 * shown through ringed and a gold fill. All text goes through Label or the same Dp-to-sp
 * conversion, so it ignores the system font scale.
 */
package de.zenlavia.jaipur.tv

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.ringed

/** Ein Knopf für die Fernbedienung: mit Fokus golden; [enabled] = false blasst ihn ab. */
@Composable
fun TvButton(
    text: String,
    focused: Boolean,
    compact: Boolean = false,
    small: Boolean = false,
    quiet: Boolean = false,
    important: Boolean = false,
    enabled: Boolean = true,
) {
    // small takes priority over compact, so a button that is both gets 18.dp text and 8.dp
    // padding.
    val size = when { small -> 18.dp; compact -> 14.dp; else -> 20.dp }
    // The vertical padding is a third of the horizontal, for example 26.dp across and about 8.7.dp
    // top and bottom.
    val pad = when { small -> 8.dp; compact -> 12.dp; else -> 26.dp }
    // Focus takes priority over quiet and important, so a focused button is always gold.
    val fill = when { focused -> Ink.gold; quiet -> Color.Transparent; important -> Ink.feltTop; else -> Ink.panel }
    val shape = RoundedCornerShape(10.dp)
    // The alpha comes first in the chain, so the ring, fill, border and text all fade together.
    // enabled only changes the look here.
    Box(
        Modifier.alpha(if (enabled) 1f else 0.4f).ringed(focused, 10.dp).background(fill, shape)
            .border(1.dp, Ink.panelEdge, shape).padding(horizontal = pad, vertical = pad / 3),
    ) {
        // The text is dark on the gold focus fill, and bold for important or focused buttons.
        Label(text, size, if (focused) Ink.feltDeep else Ink.text, if (important || focused) FontWeight.Bold else FontWeight.Normal)
    }
}

@Composable
fun KeyHint(text: String) {
    // A small dim line for key help.
    Label(text, 13.dp, Ink.dim)
}

/** Der Raumcode; [cursor] markiert ein Feld, beim [editing] wird es golden. */
@Composable
fun CodeBox(code: CharArray, cursor: Int?, editing: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // An edit highlight needs both editing and the cursor on this box. A null cursor rings no
        // box.
        code.forEachIndexed { i, c ->
            val edit = editing && i == cursor
            // The ring follows the cursor whether or not editing is on, and the gold fill appears
            // only while editing.
            Box(
                Modifier.size(46.dp, 58.dp).ringed(i == cursor, 8.dp)
                    .background(if (edit) Ink.gold else Ink.panel, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // Each box shows one character, and its colours invert on the gold fill.
                Label(c.toString(), 30.dp, if (edit) Ink.feltDeep else Ink.goldLight, FontWeight.Bold)
            }
        }
    }
}

/** Dunkelt den Tisch ab und zeigt [content] auf einer Tafel in der Mitte. */
@Composable
fun OverlayScrim(content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    // The dark backdrop covers the whole screen so the table behind it is dimmed.
    Box(Modifier.fillMaxSize().background(Ink.backdrop), contentAlignment = Alignment.Center) {
        // The panel is at most 900.dp wide, with 16.dp outside and 20.dp inside.
        Box(Modifier.widthIn(max = 900.dp).padding(16.dp).background(Ink.panel, shape).border(1.dp, Ink.panelEdge, shape).padding(20.dp)) {
            content()
        }
    }
}

/** Eine Regel als ein Absatz: der Titel golden vorweg, damit alle Regeln auf 540dp Höhe passen. */
@Composable
fun RuleLine(title: String, text: String) {
    // Uses the same density conversion as Label, so 16.dp text keeps its pixel size at any font
    // scale.
    val sp = with(LocalDensity.current) { 16.dp.toSp() }
    // The title and text share one paragraph, separated by two spaces. Only the title gets the
    // gold bold span.
    val rule = buildAnnotatedString {
        withStyle(SpanStyle(Ink.gold, fontWeight = FontWeight.Bold)) { append(title) }
        append("  $text")
    }
    // There are 10.dp below each rule.
    BasicText(rule, Modifier.padding(bottom = 10.dp), TextStyle(Ink.text, sp))
}

/** Ein Kartenrücken; die Höhe gibt [modifier]. */
@Composable
fun CardBack(image: ImageBitmap?, modifier: Modifier = Modifier) {
    // The aspect ratio is width over height, so with the height fixed by modifier the width is
    // 0.714 times it, matching CardFace.
    val card = modifier.aspectRatio(0.714f)
    // The image is stretched to the box. Without it, a felt-coloured rounded box keeps the place.
    if (image != null) Image(image, null, card, contentScale = ContentScale.FillBounds)
    else Box(card.background(Ink.feltTop, RoundedCornerShape(6.dp)))
}
