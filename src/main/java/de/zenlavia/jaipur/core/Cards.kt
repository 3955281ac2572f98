/*
 * Shared Compose pieces for the screens: text sized in Dp, a gold focus ring, a window-rectangle
 * helper, card faces, coins and empty placeholders. Every card shape is 0.714 times as wide as it
 * is tall, with corners at 6% of its height, so faces, empty slots and flying copies line up.
 * Images are looked up in Art by name, and a flat colour or outline is drawn while Art has no
 * image for that name.
 */
package de.zenlavia.jaipur.core

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

/** Text in der Grösse [size]; Dp, damit er mit den Karten skaliert. */
@Composable
fun Label(
    text: String,
    size: Dp,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    align: TextAlign = TextAlign.Unspecified,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
) {
    // Density's Dp-to-sp conversion divides out the font scale, so the text is always as many
    // pixels as the same Dp. For example, 16.dp at density 2 gives 32 px with or without a larger
    // system font.
    val sp = with(LocalDensity.current) { size.toSp() }
    // The ellipsis only appears when maxLines cuts the text; with the default Int.MAX_VALUE, the
    // text wraps in full.
    BasicText(text, modifier, TextStyle(color, sp, weight, textAlign = align), maxLines = maxLines, overflow = TextOverflow.Ellipsis)
}

/** Goldener Rahmen um das Feld, das den Fokus hat. */
fun Modifier.ringed(on: Boolean, corner: Dp): Modifier =
    if (on) border(3.dp, Ink.gold, RoundedCornerShape(corner)) else this

/** Lage und Grösse eines Felds im Fenster, für Geometry. */
fun LayoutCoordinates.cardRect(): Rect = Rect(positionInRoot(), size.toSize())

/**
 * Eine Karte der Höhe [size]; ohne Ware (oder ohne Karte) zeigt sie den Rücken. Während ihres
 * Flugs ([flying], [hidden]) bleibt ihr Platz frei; ein neuer [flipSeed] dreht sie auf.
 */
@Composable
fun CardFace(
    art: Art,
    card: Card?,
    size: Dp,
    selected: Boolean = false,
    marked: Boolean = false,
    blocked: Boolean = false,
    hot: Boolean = false,
    highlighted: Boolean = false,
    flying: Boolean = false,
    hidden: Boolean = false,
    flipSeed: Long = 0L,
    modifier: Modifier = Modifier,
) {
    // For example, a 140.dp card gets corners of 8.4.dp.
    val corner = size * 0.06f
    val shape = RoundedCornerShape(corner)
    // Keyed on flipSeed, so each new seed builds a fresh Animatable that starts edge-on at 90°.
    // Seed 0 starts flat, so a card shown for the first time does not turn.
    val turn = remember(flipSeed) { Animatable(if (flipSeed == 0L) 0f else 90f) }
    // Turns the card back to 0° with the default spring. With seed 0 the value is already at the
    // target, so nothing moves.
    LaunchedEffect(flipSeed) { turn.animateTo(0f) }
    // The outer box keeps its full size and the selection ring even when nothing is drawn inside,
    // so the row does not shift while a card is in flight.
    Box(modifier.size(size * 0.714f, size).ringed(selected, corner)) {
        // Leaves only the empty sized box, while Flights draws the moving copy on top.
        if (flying || hidden) return@Box
        val g = card?.good
        // The content description is what semantics lookups read for this card. Blocked cards are
        // drawn at 35% alpha, and the turn angle is applied as rotationY.
        val look = Modifier.fillMaxSize().semantics { contentDescription = Goods.name(g) }
            .graphicsLayer { rotationY = turn.value; alpha = if (blocked) 0.35f else 1f }.clip(shape)
        // A null good shows the back. Any other good is clamped into 0..Goods.CAMEL before the key
        // is looked up, so for example a good of 9 uses the key at index Goods.CAMEL.
        val image = if (g == null) art.back else art[Goods.keys[g.coerceIn(0, Goods.CAMEL)]]
        // Art loads its images asynchronously, so a missing image falls back to a plain coloured
        // box of the same shape.
        if (image != null) Image(image, null, look, contentScale = ContentScale.FillBounds)
        else Box(look.background(if (g == null) Ink.feltTop else Ink.good(g)))
        // Drawn after the image, so the translucent gold wash and border lie over the card.
        if (hot || highlighted) Box(Modifier.fillMaxSize().background(Ink.goldLight.copy(0.25f), shape).border(3.dp, Ink.goldLight, shape))
        // A gold dot 14% of the card height across, 5% below the top edge.
        if (marked) Box(Modifier.align(Alignment.TopCenter).padding(top = size * 0.05f).size(size * 0.14f).background(Ink.gold, CircleShape))
    }
}

/** Eine Marke nach ihrem Bildnamen. */
@Composable
fun Coin(art: Art, name: String, size: Dp, modifier: Modifier = Modifier) {
    // A missing image draws a gold disc of the same size.
    val image = art[name]
    if (image != null) Image(image, null, modifier.size(size))
    else Box(modifier.size(size).background(Ink.gold, CircleShape))
}

/** Der Platz einer leeren Marke. */
@Composable
fun EmptyCoin(size: Dp) {
    // Only an outline, so an empty place keeps the size of a coin.
    Box(Modifier.size(size).border(2.dp, Ink.panelEdge, CircleShape))
}

/** Der Platz einer Karte der Höhe [size], wenn dort keine liegt. */
@Composable
fun EmptySlot(size: Dp) {
    // Uses the same proportions as CardFace, so an empty place matches a card of the same height.
    Box(Modifier.size(size * 0.714f, size).border(2.dp, Ink.panelEdge, RoundedCornerShape(size * 0.06f)))
}
