/*
 * Stand-in for the game server, which is not rebuilt here: a plain server on loopback that lets the
 * client's code run. It speaks the protocol of core/Api.kt (JSON over HTTP for /join and /action,
 * a text/event-stream of `state` and `error` events on /stream), keeps its rooms in memory, seats
 * two and applies take / camels / exchange / sell / ready mechanically. A seed makes the deal
 * repeatable. Start it: mvn -q test-compile exec:java -Dexec.args="8080 7"  (port, seed)
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.zenlavia.jaipur.core.Goods
import de.zenlavia.jaipur.core.Turn
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class StubServer(port: Int = 0, seed: Long = System.nanoTime(), private val target: Int = 2) {
    private class Refused(val status: Int, message: String) : Exception(message)

    private val random = Random(seed)
    private val pool = Executors.newCachedThreadPool()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val rooms = LinkedHashMap<String, Room>()
    val base get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = pool
        http.createContext("/join") { reply(it) { join(JSONObject(body(it))) } }
        http.createContext("/action") { reply(it) { action(JSONObject(body(it))) } }
        http.createContext("/stream") { stream(it) }
    }

    fun start() = apply { http.start() }
    fun stop() { http.stop(0); pool.shutdownNow() }

    /** Ends every open stream, as a lost connection would. */
    @Synchronized fun drop() = rooms.values.forEach { r -> r.streams.forEach { l -> l.forEach { it.close() }; l.clear() } }

    @Synchronized private fun join(o: JSONObject): JSONObject {
        val want = o.optString("room")
        val room = if (want.isEmpty()) rooms.values.firstOrNull { it.waiting } ?: newRoom()
        else rooms[want] ?: throw Refused(404, "Raum $want gibt es nicht.")
        val p = room.seatOf(o.optString("token")) ?: room.tokens.indexOf(null).takeIf { it >= 0 }
            ?: throw Refused(409, "Raum $want ist schon voll.")
        if (room.tokens[p] == null) room.tokens[p] = List(16) { "0123456789abcdef"[random.nextInt(16)] }.joinToString("")
        room.names[p] = o.optString("name", "Gast")
        room.broadcast()
        return JSONObject().put("room", room.code).put("token", room.tokens[p]).put("seat", p)
    }

    @Synchronized private fun action(o: JSONObject): JSONObject {
        val room = rooms[o.optString("room")] ?: throw Refused(404, "Raum unbekannt.")
        val p = room.seatOf(o.optString("token")) ?: throw Refused(403, "Kein Platz in diesem Raum.")
        try {
            room.act(p, o)
            room.broadcast()
        } catch (e: Refused) {
            room.send(p, "error", JSONObject().put("message", e.message))
        }
        return JSONObject()
    }

    @Synchronized private fun stream(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val room = rooms[q["room"]]
        val p = room?.seatOf(q["token"].orEmpty())
        if (room == null || p == null) return answer(ex, 403, JSONObject().put("message", "Kein Platz in diesem Raum."))
        ex.responseHeaders.add("Content-Type", "text/event-stream")
        ex.sendResponseHeaders(200, 0)
        room.streams[p] += ex
        room.broadcast()
    }

    private fun newRoom(): Room {
        var code: String
        do code = List(4) { Turn.CODE_CHARS[random.nextInt(Turn.CODE_CHARS.length)] }.joinToString("") while (code in rooms)
        return Room(code).also { rooms[code] = it; it.deal() }
    }

    private fun body(ex: HttpExchange) = ex.requestBody.bufferedReader().use { it.readText() }

    private fun reply(ex: HttpExchange, f: () -> JSONObject) {
        val (status, o) = try { 200 to f() } catch (e: Refused) { e.status to JSONObject().put("message", e.message) }
        answer(ex, status, o)
    }

    private fun answer(ex: HttpExchange, status: Int, o: JSONObject) {
        val bytes = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun refuse(message: String): Nothing = throw Refused(409, message)

    private inner class Room(val code: String) {
        val tokens = arrayOfNulls<String>(2)
        val names = arrayOf("", "")
        val streams = List(2) { mutableListOf<HttpExchange>() }
        val goodOf = COUNTS.flatMapIndexed { g, n -> List(n) { g } }
        val deck = mutableListOf<Int>()
        val market = mutableListOf<Int>()
        val hands = List(2) { mutableListOf<Int>() }
        val herds = List(2) { mutableListOf<Int>() }
        var stock = listOf<MutableList<Int>>()
        var bonusStacks = listOf<MutableList<Int>>()
        val won = List(2) { mutableListOf<Int>() }
        val bonus = List(2) { mutableListOf<Pair<Int, Int>>() }
        val wins = IntArray(2)
        val score = IntArray(2)
        val camelCount = IntArray(2)
        val camelPrize = IntArray(2)
        val ready = BooleanArray(2)
        val log = mutableListOf<String>()
        var round = 0
        var turn = 0
        var phase = "play"
        var roundWon = -1
        var winner = -1
        val waiting get() = tokens[1] == null

        fun seatOf(token: String): Int? = tokens.indexOf(token).takeIf { token.isNotEmpty() && it >= 0 }

        fun deal() {
            round++
            phase = "play"
            roundWon = -1
            ready.fill(false)
            listOf(won, bonus, hands, herds).forEach { l -> l.forEach { it.clear() } }
            listOf(score, camelCount, camelPrize).forEach { it.fill(0) }
            val camels = goodOf.indices.filter { goodOf[it] == Goods.CAMEL }.take(3)
            deck.clear(); deck += (goodOf.indices - camels.toSet()).shuffled(random)
            market.clear(); market += camels + deck.removeLast() + deck.removeLast()
            for (p in 0..1) repeat(5) {
                val id = deck.removeLast()
                if (goodOf[id] == Goods.CAMEL) herds[p] += id else hands[p] += id
            }
            stock = TOKENS.map { it.toMutableList() }
            bonusStacks = BONUS.map { it.shuffled(random).toMutableList() }
            log += "Runde $round beginnt."
        }

        fun act(p: Int, a: JSONObject) {
            val who = names[p]
            if (a.optString("type") == "ready") {
                if (phase == "play") refuse("Die Runde läuft noch.")
                ready[p] = true
                if (ready.all { it }) {
                    if (phase == "matchEnd") { wins.fill(0); round = 0; winner = -1 }
                    if (roundWon >= 0) turn = 1 - roundWon
                    deal()
                }
                return
            }
            if (waiting) refuse("Warte auf die zweite Person.")
            if (phase != "play") refuse("Die Runde ist vorbei.")
            if (turn != p) refuse("Du bist nicht am Zug.")
            val hand = hands[p]
            when (a.optString("type")) {
                "take" -> {
                    val i = a.getInt("card")
                    val id = market.getOrNull(i) ?: refuse("Diese Karte liegt nicht im Markt.")
                    if (goodOf[id] == Goods.CAMEL) refuse("Kamele nimmt man nur alle auf einmal.")
                    if (hand.size >= Turn.HAND_LIMIT) refuse("Mehr als sieben Handkarten gehen nicht.")
                    hand += id
                    refill(listOf(i))
                    log += "$who nimmt ${Goods.names[goodOf[id]]}."
                }
                "camels" -> {
                    val slots = market.indices.filter { goodOf[market[it]] == Goods.CAMEL }
                    if (slots.isEmpty()) refuse("Im Markt liegen keine Kamele.")
                    herds[p] += slots.map { market[it] }
                    refill(slots)
                    log += "$who nimmt ${slots.size} Kamele."
                }
                "exchange" -> {
                    val m = ints(a.getJSONArray("market"))
                    val h = ints(a.getJSONArray("hand"))
                    val c = a.optInt("camels")
                    if (m.size < 2 || m.toSet().size != m.size || h.toSet().size != h.size || h.size + c != m.size)
                        refuse("Ein Tausch geht über mindestens zwei Karten, gleich viele hin wie her.")
                    if (m.any { it !in market.indices } || h.any { it !in hand.indices } || c !in 0..herds[p].size)
                        refuse("Diese Karten gibt es nicht.")
                    val taken = m.map { goodOf[market[it]] }
                    if (Goods.CAMEL in taken) refuse("Kamele nimmt man nur alle auf einmal.")
                    if (h.any { goodOf[hand[it]] in taken }) refuse("Was zurückgeht, darf nicht von der Sorte sein, die du nimmst.")
                    if (hand.size - h.size + m.size > Turn.HAND_LIMIT) refuse("Mehr als sieben Handkarten gehen nicht.")
                    val given = h.map { hand[it] } + List(c) { herds[p].removeLast() }
                    h.sortedDescending().forEach { hand.removeAt(it) }
                    m.forEachIndexed { k, i -> hand += market[i]; market[i] = given[k] }
                    log += "$who tauscht ${m.size} Karten."
                }
                "sell" -> {
                    val s = ints(a.getJSONArray("slots"))
                    if (s.isEmpty() || s.toSet().size != s.size || s.any { it !in hand.indices }) refuse("Diese Karten gibt es nicht.")
                    val goods = s.map { goodOf[hand[it]] }.toSet()
                    val g = goods.first()
                    if (goods.size > 1) refuse("Verkauft wird immer nur eine Sorte.")
                    if (s.size < Goods.minSale[g]) refuse("${Goods.names[g]} verkauft man erst ab ${Goods.minSale[g]} Karten.")
                    val got = List(s.size) { stock[g].removeFirstOrNull() }.filterNotNull()
                    won[p] += got
                    if (s.size >= 3) bonusStacks[minOf(s.size, 5) - 3].removeFirstOrNull()?.let { bonus[p] += minOf(s.size, 5) to it }
                    s.sortedDescending().forEach { hand.removeAt(it) }
                    log += "$who verkauft ${s.size} × ${Goods.names[g]} für ${got.sum()} Rupien."
                }
                else -> refuse("Diesen Zug gibt es nicht.")
            }
            turn = 1 - p
            if (stock.count { it.isEmpty() } >= 3 || market.size < 5) endRound()
        }

        /** Refills the emptied market slots from the deck; without cards the slots go. */
        private fun refill(slots: List<Int>) {
            for (i in slots.sortedDescending()) if (deck.isEmpty()) market.removeAt(i) else market[i] = deck.removeLast()
        }

        private fun endRound() {
            for (p in 0..1) camelCount[p] = herds[p].size
            if (camelCount[0] != camelCount[1]) camelPrize[if (camelCount[0] > camelCount[1]) 0 else 1] = 5
            for (p in 0..1) score[p] = won[p].sum() + bonus[p].sumOf { it.second } + camelPrize[p]
            roundWon = if (score[0] == score[1]) -1 else if (score[0] > score[1]) 0 else 1
            if (roundWon >= 0) wins[roundWon]++
            winner = wins.indexOfFirst { it >= target }
            phase = if (winner >= 0) "matchEnd" else "roundEnd"
            log += "Runde $round ist vorbei."
        }

        fun broadcast() = (0..1).forEach { if (tokens[it] != null) send(it, "state", view(it)) }

        fun send(p: Int, event: String, o: JSONObject) {
            val bytes = "event: $event\ndata: $o\n\n".toByteArray()
            streams[p].removeAll { ex ->
                try { ex.responseBody.write(bytes); ex.responseBody.flush(); false } catch (e: IOException) { ex.close(); true }
            }
        }

        private fun cards(ids: List<Int>, open: Boolean) = JSONArray(ids.map {
            JSONObject().put("id", it).put("good", if (open) goodOf[it] else JSONObject.NULL)
        })

        private fun view(p: Int): JSONObject {
            val mine = turn == p && phase == "play" && !waiting
            val counts = hands[p].groupingBy { goodOf[it] }.eachCount()
            return JSONObject().put("room", code).put("you", p).put("names", JSONArray(names.toList()))
                .put("online", JSONArray(streams.map { it.isNotEmpty() })).put("phase", phase).put("turn", turn)
                .put("hand", cards(hands[p], true)).put("oppHand", cards(hands[1 - p], false)).put("market", cards(market, true))
                .put("herds", JSONArray(herds.map { it.size })).put("deckCount", deck.size)
                .put("stock", JSONArray(stock.map { JSONArray(it) })).put("tokens", JSONArray(won.map { JSONArray(it) }))
                .put("bonus", JSONArray(bonus.map { l ->
                    JSONArray(l.map { (size, v) -> JSONObject().put("size", size).put("value", if (phase == "play") JSONObject.NULL else v) })
                }))
                .put("open", JSONArray(won.map { it.sum() }))
                .put("sellable", JSONArray(if (mine) counts.filter { (g, n) -> g < Goods.COUNT && n >= Goods.minSale[g] }.keys.sorted() else emptyList()))
                .put("takeable", JSONArray(if (mine && hands[p].size < Turn.HAND_LIMIT) market.indices.filter { goodOf[market[it]] != Goods.CAMEL } else emptyList()))
                .put("canCamels", mine && market.any { goodOf[it] == Goods.CAMEL })
                .put("canExchange", mine && market.count { goodOf[it] != Goods.CAMEL } >= 2)
                .put("round", round).put("wins", JSONArray(wins.toList())).put("roundWon", roundWon)
                .put("matchOver", phase == "matchEnd").put("winner", winner).put("ready", JSONArray(ready.toList()))
                .put("waiting", waiting).put("log", JSONArray(log)).put("target", target).put("score", JSONArray(score.toList()))
                .put("camelCount", JSONArray(camelCount.toList())).put("camelPrize", JSONArray(camelPrize.toList()))
        }
    }

    private companion object {
        val COUNTS = listOf(6, 6, 6, 8, 8, 10, 11)
        val TOKENS = listOf(
            listOf(7, 7, 5, 5, 5), listOf(6, 6, 5, 5, 5), listOf(5, 5, 5, 5, 5),
            listOf(5, 3, 3, 2, 2, 1, 1), listOf(5, 3, 3, 2, 2, 1, 1), listOf(4, 3, 2, 1, 1, 1, 1, 1, 1),
        )
        val BONUS = listOf(listOf(3, 3, 2, 2, 2, 1, 1), listOf(6, 6, 5, 5, 4, 4), listOf(10, 10, 9, 8, 8))

        fun ints(a: JSONArray) = List(a.length()) { a.getInt(it) }
    }
}

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.toLong() ?: System.nanoTime()).start()
    println("Stand-in game server on ${server.base}")
}
