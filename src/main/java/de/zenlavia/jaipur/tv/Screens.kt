/*
 * Compose screens for a two-player trading card game on a TV: the lobby, the game table and the
 * overlays for rules, history, remaining goods tokens and round results. Each screen reads
 * GameState and AppState, and app.focus decides which control or card is drawn as selected. The
 * table also writes layout facts back into AppState, namely the current card height and the
 * on-screen rectangle of each card and of the deck in app.geo. TableScreen sizes its cards in two
 * passes: it measures the rows that are not card rows, feeds those heights back through a
 * LaunchedEffect, and recomposes with the corrected size.
 */
package de.zenlavia.jaipur.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import androidx.compose.ui.zIndex
import de.zenlavia.jaipur.core.Art
import de.zenlavia.jaipur.core.BonusToken
import de.zenlavia.jaipur.core.Card
import de.zenlavia.jaipur.core.CardArt
import de.zenlavia.jaipur.core.CardFace
import de.zenlavia.jaipur.core.Coin
import de.zenlavia.jaipur.core.EmptyCoin
import de.zenlavia.jaipur.core.EmptySlot
import de.zenlavia.jaipur.core.GameState
import de.zenlavia.jaipur.core.Goods
import de.zenlavia.jaipur.core.Ink
import de.zenlavia.jaipur.core.Label
import de.zenlavia.jaipur.core.Move
import de.zenlavia.jaipur.core.Pick
import de.zenlavia.jaipur.core.Turn
import de.zenlavia.jaipur.core.cardRect
import de.zenlavia.jaipur.core.ringed

/**
 * Lobby menu with three focus rows (quick game, room code with join button, rules) and a status
 * line; Anpassen shrinks the whole column when the screen is too small.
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
                // Five decorative card faces built from fixed type numbers with id -1; they do not
                // come from any game state.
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
                // The code box gets a column only while row 1 has focus, and null otherwise;
                // lobbyCol values above 3 are passed as 3, while column 4 belongs to the join
                // button next to it.
                CodeBox(app.code, if (app.lobbyRow == 1) app.lobbyCol.coerceAtMost(3) else null,
                    editing = app.editingCode)
                Spacer(Modifier.width(14.dp))
                TvButton("Beitreten", app.lobbyRow == 1 && app.lobbyCol == 4 && !app.editingCode)
            }
            Spacer(Modifier.height(16.dp))
            TvButton("Regeln", app.lobbyRow == 2 && !app.editingCode, quiet = true)
            Spacer(Modifier.height(20.dp))
            // The checks run in order: an active join shows "connecting", then any join error,
            // then the image-loading notice, and otherwise an empty line.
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

/**
 * Game table: a header row, the opponent's line and fanned hand, the goods piles, the market, your
 * hand with herd, your line and the action row, all scaled from one card height.
 */
@Composable
fun TableScreen(s: GameState, art: Art, app: AppState, pick: Pick) {
    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 6.dp)) {
        val density = LocalDensity.current
        // Height taken by everything that is not a card row; starts with a guess
        // and is refined once the fixed rows have been measured.
        var chrome by remember { mutableStateOf(150.dp) }
        // These pixel heights are 0 until the first layout pass reports them through
        // onGloballyPositioned.
        var headHeight by remember { mutableIntStateOf(0) }
        var actionHeight by remember { mutableIntStateOf(0) }
        var oppLineHeight by remember { mutableIntStateOf(0) }
        var ownLineHeight by remember { mutableIntStateOf(0) }
        // The stock row without its coins: the two label lines under each pile and its padding.
        var stockLabelHeight by remember { mutableIntStateOf(0) }
        // Keyed on the measured heights, so chrome is recomputed only when one of them
        // changes after layout, which recomposes with the refined card size.
        LaunchedEffect(headHeight, actionHeight, oppLineHeight, ownLineHeight, stockLabelHeight) {
            chrome = with(density) { (headHeight + actionHeight + oppLineHeight + ownLineHeight + stockLabelHeight).toDp() }
        }
        // The divisor turns the free height into one card height: the opponent's hand (0.56), the
        // stock coins (0.36), market and hand (1 + 1) and the eight gaps between the rows
        // (8 × 0.714 × 0.09). For example, 700dp tall with 200dp of chrome gives
        // 500 / 3.434 ≈ 146dp. If chrome exceeds maxHeight the result is negative, and coerceIn
        // lifts it to 52dp.
        val byHeight = (maxHeight - chrome) / 3.434f
        // 5.712 is eight card widths (8 × 0.714), with 24dp kept free; for example, 1000dp of
        // width gives 976 / 5.712 ≈ 171dp.
        val byWidth = (maxWidth - 24.dp) / 5.712f
        // The smaller of the two limits wins and is clamped to 52–190dp, so a very small or very
        // large screen still gets readable cards.
        val cardHeight = minOf(byHeight, byWidth).coerceIn(52.dp, 190.dp)
        val cardWidth = cardHeight * 0.714f
        // Coins and other small pieces are 36% of the card height, which matches the 0.36 term in
        // the height divisor.
        val small = cardHeight * 0.36f
        // With a card height of 146dp the width is 104.2dp and the gap is 9.4dp, which is inside
        // the 3–12dp clamp.
        val gap = (cardWidth * 0.09f).coerceIn(3.dp, 12.dp)
        // Writes the size into AppState after composition, and only when cardHeight changes.
        LaunchedEffect(cardHeight) {
            app.cardHeight = cardHeight
        }
        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.fillMaxWidth().onGloballyPositioned { headHeight = it.size.height }) {
                TableHead(s, app)
            }
            // The weighted column takes whatever height the header and action row leave, and
            // centres the card rows in it vertically.
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(Modifier.onGloballyPositioned { oppLineHeight = it.size.height }) {
                    PlayerLine(s, art, s.opponent, false, small)
                }
                Spacer(Modifier.height(gap))
                OppHand(s, art, cardHeight * OPP, gap)
                Spacer(Modifier.height(gap * 2))
                // Subtracts the coin size, rounded to pixels, from the measured row height, so
                // that the coin part is not counted twice in chrome.
                Box(Modifier.onGloballyPositioned { stockLabelHeight = it.size.height - with(density) { small.roundToPx() } }) {
                    StockRow(s, art, app, small, gap)
                }
                Spacer(Modifier.height(gap * 2))
                MarketRow(s, art, app, pick, cardHeight, gap)
                Spacer(Modifier.height(gap * 2))
                HandRow(s, art, app, pick, cardHeight, small, gap)
                Spacer(Modifier.height(gap))
                // Measured at its full height even while the rows above still squeeze it out.
                Box(Modifier.wrapContentHeight(unbounded = true).onGloballyPositioned { ownLineHeight = it.size.height }) {
                    PlayerLine(s, art, s.you, true, small)
                }
            }
            // Lies outside the weighted column, so it always keeps its natural height at the
            // bottom, and that height is fed into chrome.
            Column(
                Modifier.fillMaxWidth().onGloballyPositioned { actionHeight = it.size.height },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ActionRow(s, app, pick)
            }
        }
    }
}

/**
 * Draws the opponent's hidden cards as overlapping backs fanned in an arc; an empty hand draws an
 * empty Row.
 */
@Composable
private fun OppHand(state: GameState, art: Art, card: Dp, gap: Dp) {
    val count = state.oppHand.size
    // Negative spacing overlaps neighbours by 14% of the card, and never by less than 6dp (padding
    // can't be negative).
    val overlap = (-card * 0.14f).coerceAtMost(-6.dp)
    // Rotation is phase × 8 × tilt degrees; with five cards, tilt is 4 and the rotations are −32,
    // −16, 0, 16 and 32 degrees.
    val tilt = (count - 1).coerceAtLeast(1)
    Row(horizontalArrangement = Arrangement.spacedBy(overlap)) {
        for (i in 0 until count) {
            // Fan the backs in an arc instead of laying them flat: the outer
            // cards tilt outward and sit a little lower, like a hand of cards.
            val phase = if (count == 1) 0f else 2f * i / (count - 1) - 1f
            // The drop is phase² × 10% of the card height, so with a 80dp card the outer cards sit
            // 8dp lower and the middle card does not move; spacing is −11.2dp there, while a 30dp
            // card would get −4.2dp, lifted to −6dp.
            Box(
                Modifier
                    .offset(y = (phase * phase * card * 0.10f))
                    .rotate(phase * 8f * tilt)
            ) {
                CardBack(art.back, modifier = Modifier.height(card))
            }
        }
    }
}

// The six goods piles: top coin, goods name and how many coins are left.
@Composable
private fun StockRow(state: GameState, art: Art, app: AppState, size: Dp, gap: Dp) {
    // step is used twice: as the multiplier for the spacing between piles and as the 2dp corner
    // radius of the colour swatch.
    val step = 2f
    Row(
        horizontalArrangement = Arrangement.spacedBy(gap * step), verticalAlignment = Alignment.Top
    ) {
        // Always draws six piles; getOrNull turns a missing pile into an empty list, which then
        // shows an empty coin and "leer".
        for (g in 0..5) {
            val pile = state.stock.getOrNull(g) ?: emptyList()
            // A sellable pile gets a faint gold background, and the focused pile gets the ring
            // from ringed.
            val sellable = state.sellable.contains(g)
            val focused = app.focus == Target.Pile(g)
            val corner = 10.dp
            Column(
                Modifier.ringed(focused, corner).background(
                    if (sellable) Ink.gold.copy(0.14f) else Color.Transparent, RoundedCornerShape(corner)
                ).padding(horizontal = 6.dp, vertical = 3.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The coin shown is pile[0], so the first entry of each pile is treated as its top
                // coin.
                if (pile.isEmpty()) EmptyCoin(size)
                else Coin(art, CardArt.coin(pile[0]), size)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(size * 0.17f).background(Ink.good(g), RoundedCornerShape(Dp(step)))
                    )
                    Spacer(Modifier.width(4.dp))
                    Label(Goods.names[g], size * 0.3f, Ink.dim, maxLines = 1)
                }
                Label(
                    if (pile.isEmpty()) "leer" else "noch ${pile.size}",
                    size * 0.28f,
                    if (pile.isEmpty()) Ink.bad else Ink.gold,
                    FontWeight.Bold
                )
            }
        }
    }
}

// Small round marker: green when the player is online, muted otherwise.
@Composable
private fun Dot(z: Boolean) {
    Box(
        Modifier
            .size(9.dp)
            .background(if (z) Ink.good else Color(0xFF5C4450), CircleShape),
    )
}

/**
 * Header row: room, round, match score and target on the left; the weighted Spacer pushes the deck
 * count and three compact buttons to the right edge.
 */
@Composable
private fun TableHead(
    state: GameState,
    app: AppState,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label("Raum ${state.room}", 13.dp, Ink.dim)
        Label("Runde ${state.round}", 13.dp, Ink.dim)
        // Match score shown as your wins followed by the opponent's; a missing entry counts as 0.
        Label("${state.wins.getOrElse(state.you) { 0 }} : ${state.wins.getOrElse(state.opponent) { 0 }}", 16.dp, Ink.goldLight, FontWeight.Bold)
        Label("Siegel (bis ${state.target})", 12.dp, Ink.dim)
        Spacer(Modifier.weight(1f))
        Label("Stapel ${state.deckCount}", 13.dp, Ink.dim)
        // The buttons map to Target.Head(0), Head(1) and Head(2) from left to right.
        TvButton("Marken", app.focus == Target.Head(0), compact = true)
        TvButton("Verlauf", app.focus == Target.Head(1), compact = true)
        TvButton("Regeln", app.focus == Target.Head(2), compact = true)
    }
}

/**
 * One player's status line; i indexes the per-player lists in GameState, own marks your line, and
 * f is the base size for its coins.
 */
@Composable
private fun PlayerLine(
    state: GameState,
    art: Art,
    i: Int,
    own: Boolean,
    f: Dp,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Players without an entry in online are shown as offline.
        Dot(state.online.getOrElse(i) { false })
        // A missing name shows "—"; the name turns gold only while it is that player's turn and
        // the round is not over.
        Label(
            "${state.names.getOrElse(i) { "—" }}${if (own) " (du)" else ""}",
            15.dp,
            if (state.turn == i && !state.over) Ink.goldLight else Ink.text,
            FontWeight.Bold,
        )
        Label("${state.rupees(i)} Rupien", 14.dp, Ink.gold, FontWeight.Bold)
        // Only the opponent's card count is shown, since your own cards are visible in the hand
        // row.
        if (!own) Label("${state.oppHand.size} Karten", 13.dp, Ink.dim)
        Label("${state.herd(i)} Kamele", 13.dp, Ink.dim)
        Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
            // Won coins at 62% of f: goods tokens first, then bonus tokens, and a camel coin when
            // camelPrize is above 0.
            state.tokens.getOrElse(i) { emptyList() }.forEach { Coin(art, CardArt.coin(it), f * 0.62f) }
            // A bonus token whose value is null is drawn with "coin-back" instead of a value coin.
            state.bonus.getOrElse(i) { emptyList() }.forEach { token: BonusToken -> Coin(art, token.value?.let { v -> CardArt.coin(v) } ?: "coin-back", f * 0.62f) }
            if ((state.camelPrize.getOrElse(i) { 0 }) > 0) Coin(art, "coin-camel", f * 0.62f)
        }
    }
}

/**
 * Market row: the deck pile, then one card per market entry, then empty slots up to five.
 */
@Composable
private fun MarketRow(s: GameState, art: Art, app: AppState, p: Pick,
                      ch: Dp, gap: Dp) {
  Row(horizontalArrangement = Arrangement.spacedBy(gap),
      verticalAlignment = Alignment.Bottom) {
    DeckPile(s, art, app, ch)
    Spacer(Modifier.width(gap))
    // key(c.id) ties each card's composition state, such as its lift animation, to the card and
    // not to its position. After the loop, repeat fills up with EmptySlot; with more than five
    // cards the count is negative and repeat draws nothing.
    s.market.forEachIndexed { i, c ->
      key(c.id) {
        Lifted(i in p.market, ch) {
          // hot is true for camel cards once any market card is picked; each card's rectangle is
          // stored in app.geo under its id.
          CardFace(art, c, ch, app.focus == Target.Market(i), i in p.market,
            hot = c.isCamel && p.market.isNotEmpty(), flying = c.id in app.flyingIds,
            modifier = Modifier.onGloballyPositioned {
              app.geo.mark(c.id, it.cardRect())
            })
        }
      }
    }
    // Fill the market up to five slots.
    repeat(5 - s.market.size) { EmptySlot(ch) }
  }
}

/**
 * Face-down deck with its remaining count overlaid at the bottom; its rectangle is stored in
 * app.geo.deck.
 */
@Composable
private fun DeckPile(s: GameState, art: Art, app: AppState, ch: Dp) {
  Box(Modifier.onGloballyPositioned { app.geo.deck = it.cardRect() },
      contentAlignment = Alignment.BottomCenter) {
    CardFace(art, null, ch)
    Label(s.deckCount.toString(), ch * 0.16f, Ink.goldLight,
      FontWeight.Bold,
      modifier = Modifier.padding(bottom = ch * 0.05f)
        .background(Color(0xB80C060A), RoundedCornerShape(6.dp))
        .padding(horizontal = 6.dp, vertical = 1.dp))
  }
}

// Draws the player's hand as a row of cards, followed by the herd.
@Composable
private fun HandRow(state: GameState, art: Art, app: AppState, pick: Pick, cardWidth: Dp, coinSize: Dp, spacing: Dp) {
    // goods picked from the market; hand cards of these goods are blocked once two market cells are taken
    val goodsInRow = pick.market.mapNotNull { state.market.getOrNull(it)?.good }.toSet()
    // cardWidth receives the table's card height and is passed on unchanged as the size for
    // CardFace, Lifted and Herd.
    Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Bottom) {
        // An empty hand still takes up one card slot, so the herd does not jump to the left edge.
        if (state.hand.isEmpty()) EmptySlot(cardWidth)
        state.hand.forEachIndexed { i, card ->
            key(card.id) {
                // sent is true when this hand index is picked; the card is lifted and marked.
                val sent = pick.hand.contains(i)
                Lifted(sent, cardWidth) {
                    Box(contentAlignment = Alignment.TopStart) {
                        // A card whose id is in app.flyingIds is hidden, and blocked follows the
                        // goods set from the market pick; for example, picking two cells of the
                        // same goods blocks every hand card of that goods.
                        CardFace(
                            art, card, cardWidth, selected = app.focus == Target.Hand(i), marked = sent,
                            blocked = pick.market.size >= 2 && card.good in goodsInRow,
                            flipSeed = 0L, hidden = card.id in app.flyingIds,
                            modifier = Modifier.onGloballyPositioned { c -> app.geo.mark(card.id, c.cardRect()) },
                        )
                        // Cards whose good is null, or whose goods pile has no top coin, get no
                        // coin; otherwise the coin is 86% of coinSize and sits over the top-right
                        // corner, shifted by 24% of coinSize to the right and 18% up.
                        card.good?.let { g -> state.top(g)?.let { c -> Coin(art, CardArt.coin(c), coinSize * 0.86f, Modifier.align(Alignment.TopEnd).offset(coinSize * 0.24f, -coinSize * 0.18f)) } }
                    }
                }
            }
        }
        Spacer(Modifier.width(spacing))
        Herd(state, art, app, pick, cardWidth)
    }
}

// The player's camel herd with its count; once two or more market cards are picked,
// buttons to trade fewer or more camels appear above it.
@Composable
private fun Herd(state: GameState, art: Art, app: AppState, pick: Pick, vh: Dp) {
    // The herd is read from the state, not from the hand; 0 shows an empty slot instead of a camel
    // card.
    val herd = state.herd(state.you)
    Box(contentAlignment = Alignment.BottomCenter) {
        if (herd == 0) {
            EmptySlot(vh)
        } else {
            // Drawn as a card with id -2 and type 6, highlighted while camels are included in the
            // trade.
            CardFace(art, Card(-2, 6), vh, highlighted = pick.camels > 0)
        }
        // For example, a herd of 4 with 2 camels picked shows "4 · 2 im Tausch".
        val text = if (pick.camels > 0) "$herd · ${pick.camels} im Tausch" else herd.toString()
        Label(
            text,
            vh * 0.15f,
            Ink.goldLight,
            FontWeight.Bold,
            TextAlign.Center,
            Modifier
                .padding(bottom = vh * 0.05f)
                .background(Color(0xB80C060A), RoundedCornerShape(6.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
        )
        // The −/+ buttons appear only when at least two market cards are picked and the herd is
        // not empty, matching the condition that switches the hint text.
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
    // Animates to minus 10% of vh in 160ms; with vh at 150dp the card rises 15dp.
    val rise: State<Dp> = animateDpAsState(
        if (lifted) -vh * 0.1f else 0.dp,
        tween(160),
        label = "heraus",
    )
    // zIndex 1 keeps a lifted card drawn over its overlapping neighbours; the offset moves only
    // the drawing, not the row's layout.
    Box(Modifier.zIndex(if (lifted) 1f else 0f).offset(y = rise.value)) {
        content()
    }
}

/**
 * Statuszeile mit den Aktions-Buttons des aktuellen Zugs und einem Bedienhinweis.
 */
@Composable
private fun ActionRow(state: GameState, app: AppState, pick: Pick) {
    // The Move is derived from the state and the current pick; its why, ok, kind and label drive
    // the status text and the main button.
    val m = Turn.read(state, pick)
    Row(Modifier.fillMaxWidth().padding(top = 4.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {

        // Red whenever Move.why holds a reason.
        Label(statusText(state, m), 16.dp, if (m.why.isEmpty()) Ink.text else Ink.bad)
        Spacer(Modifier.width(14.dp))

        // The main button shows only when the move has a kind, and it is disabled while m.ok is
        // false.
        if (m.kind != "") {
            TvButton(
                m.label, app.focus == Target.Act(0), enabled = m.ok,
                important = true,
            )
            Spacer(Modifier.width(8.dp))
        }
        // The indices for Target.Act stay fixed at 0, 1 and 2 even when some buttons are hidden,
        // so focus handling can refer to each button by a stable number.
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
 * Chooses the first match in a fixed order: waiting for a second player, round over, opponent's
 * turn, a reason from the move, a ready move, then the default prompt.
 */
private fun statusText(s: GameState, m: Move): String {
    if (s.waiting)  return "Warte auf die zweite Person — Raumcode ${s.room}"
    if (s.over) {
        return when {
            // A negative roundWon means a draw; any other index is looked up in names, with "?"
            // when it is missing.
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
 * The order of the cases matters: no focus first, then an active market pick of two or more, which
 * wins over a focused pile.
 */
private fun hintText(app: AppState, pick: Pick): String = when {
    app.focus == null         -> "▲ Marken · Verlauf · Regeln"
    pick.market.size >= 2     -> "◀▶▲▼ wählen · OK an- und abwählen"
    app.focus is Target.Pile  -> "OK wählt alle Karten dieser Sorte"
    else                      -> "◀▶▲▼ wählen · OK bestätigen"
}

/**
 * Scrollable rules overlay inside OverlayScrim, with a heading and the close hint.
 */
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
            // asReversed gives a reversed view of the list without copying it, so the last entry
            // in log is shown first.
            log.asReversed().forEach {
                Label(it, 16.dp, Ink.dim, modifier = Modifier.padding(vertical = 3.dp))
            }
            Spacer(Modifier.height(6.dp))
            KeyHint("OK oder Zurück schließt")
        }
    }
}

/** Warenliste: was noch in den Stapeln liegt. */
@Composable
fun StockOverlay(s: GameState) {
    OverlayScrim {
        Column(Modifier.verticalScroll(rememberScrollState())) {
            Label("Was noch in den Stapeln liegt", 26.dp, Ink.goldLight, FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // One row per goods type 0..5: a colour swatch, the name, the remaining token values
            // joined with " · ", and the minimum sale size.
            for (g in 0 until 6) {
                val cards = s.stock.getOrElse(g) { emptyList() }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp)) {
                    Box(Modifier.size(14.dp).background(Ink.good(g), RoundedCornerShape(3.dp)))
                    Spacer(Modifier.width(10.dp))
                    Label(Goods.names[g], 18.dp, Ink.text, FontWeight.Bold, modifier = Modifier.width(120.dp))
                    Label(
                        if (cards.isEmpty()) "— leer —" else cards.joinToString(" · "),
                        18.dp,
                        if (cards.isEmpty()) Ink.bad else Ink.goldLight,
                        modifier = Modifier.weight(1f),
                    )
                    // Adds the plural "n" only when the minimum is above 1: a minimum of 1 gives
                    // "ab 1 Karte", and 2 gives "ab 2 Karten".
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

/**
 * Score overlay at the end of a round or match, with a heading, a per-player tally and one confirm
 * button.
 */
@Composable
fun ResultOverlay(state: GameState) {
    OverlayScrim {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Match results are checked before round results; a negative winner or roundWon means
            // a draw.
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
            // The per-player sums default to an empty list or 0 when a player index has no entry.
            fun goodSum(p: Int) = state.tokens.getOrElse(p) { emptyList() }.sum()
            // Bonus tokens with a null value count as 0 in the sum.
            fun bonusSum(p: Int) = state.bonus.getOrElse(p) { emptyList() }.sumOf { it.value ?: 0 }
            fun camels(p: Int) = state.camelCount.getOrElse(p) { 0 }
            // A camelPrize above 0 adds " (+5)" after that player's camel count.
            fun green(p: Int) = state.camelPrize.getOrElse(p) { 0 } > 0
            TallyRow("", state.names.getOrElse(you) { "Du" }, state.names.getOrElse(opp) { "Gegner" }, header = true)
            TallyRow("Warenmarken", goodSum(you).toString(), goodSum(opp).toString())
            TallyRow("Bonusmarken", bonusSum(you).toString(), bonusSum(opp).toString())
            TallyRow(
                "Kamele",
                "${camels(you)}${if (green(you)) " (+5)" else ""}",
                "${camels(opp)}${if (green(opp)) " (+5)" else ""}",
            )
            // The rupee total is read from state.score and is not recomputed from the rows above.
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
            // This button is always drawn as focused, since it is the only control in the overlay.
            TvButton(if (state.matchOver) "Neues Spiel" else "Nächste Runde", true)
            Spacer(Modifier.height(12.dp))
            KeyHint("OK bestätigt")
        }
    }
}

/**
 * A fixed 460dp row: the label fills the weighted space, and the two values follow in
 * right-aligned 110dp columns, yours first.
 */
@Composable
private fun TallyRow(label: String, a: String, b: String, header: Boolean = false, highlight: Boolean = false) {
    Row(
        modifier = Modifier.width(460.dp).padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Header rows use smaller, dim text; a highlighted row turns the label and values gold and
        // bold.
        val size = if (header) 13.dp else 17.dp
        val col = if (highlight) Ink.goldLight else Ink.dim
        Label(label, size, col, if (highlight) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.weight(1f))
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

// Measures the content at its natural size, then scales it down (never up) to fit the
// available space and centres it.
@Composable
fun Anpassen(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    SubcomposeLayout(modifier) { zwänge ->
        val frei = zwänge.copy(minWidth = 0, minHeight = 0, maxHeight = Constraints.Infinity)
        // The first subcomposition is measured only and never placed; it exists to learn the
        // content's natural size with unbounded height.
        val natürlich = subcompose("probe") { content() }.map { it.measure(frei) }
        val naturB = natürlich.maxOfOrNull { it.width } ?: 0
        val naturH = natürlich.maxOfOrNull { it.height } ?: 0
        val skelBreit = zwänge.maxWidth.toFloat()
        val skelHoch = zwänge.maxHeight.toFloat()
        // The factor is the smallest of 1 and the two fit ratios; for example, 900px of content in
        // 720px of height gives 0.8.
        val faktor = minOf(
            1f,
            if (naturH > 0) skelHoch / naturH else 1f,
            if (naturB > 0) skelBreit / naturB else 1f,
        )
        // The content is composed a second time inside a scaling graphicsLayer, so anything it
        // remembers exists in both compositions; scaling leaves the measured size unchanged.
        val echt = subcompose("echt") {
            Box(
                Modifier.graphicsLayer(scaleX = faktor, scaleY = faktor, transformOrigin = TransformOrigin.Center),
                content = { content() },
            )
        }.map { it.measure(frei) }
        // Takes the full available size and centres the unscaled box; for example, 900px tall in
        // 720px gives y = −90, and the 0.8 scale around the centre then fills exactly 0 to 720.
        layout(zwänge.maxWidth, zwänge.maxHeight) {
            echt.forEach { p -> p.place((zwänge.maxWidth - p.width) / 2, (zwänge.maxHeight - p.height) / 2) }
        }
    }
}
