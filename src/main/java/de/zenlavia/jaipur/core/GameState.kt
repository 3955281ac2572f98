/*
 * Holds one seat's view of the game as an immutable snapshot, which GameState.from builds from a
 * JSONObject. from reads every scalar with org.json opt getters, so a missing key falls back to an
 * empty string, 0 or false, or to the explicit -1 and 2 defaults. Missing arrays become empty
 * lists through the private JSONArray extensions. The derived properties and helpers read only
 * this snapshot. For a seat or good outside the parsed lists they return 0, null or an empty sum
 * instead of throwing.
 */
package de.zenlavia.jaipur.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Server snapshot for one seat, filled from a `JSONObject`.
 */
data class GameState(
    val room: String,
    val you: Int,                  // own seat index
    val names: List<String>,
    val online: List<Boolean>,
    val phase: String,
    val turn: Int,
    val hand: List<Card>,
    val oppHand: List<Card>,
    val market: List<Card>,
    val herds: List<Int>,          // per seat
    val deckCount: Int,
    val stock: List<List<Int>>,    // good -> token values, top first
    val tokens: List<List<Int>>,
    val bonus: List<List<BonusToken>>,
    val open: List<Int>,           // rupees
    val sellable: List<Int>,
    val takeable: List<Int>,
    val canCamels: Boolean,
    val canExchange: Boolean,
    val round: Int,
    val wins: List<Int>,
    val roundWon: Int,
    val matchOver: Boolean,
    val winner: Int,               // -1 when absent
    val ready: List<Boolean>,
    val waiting: Boolean,
    val log: List<String>,
    val target: Int,
    val score: List<Int>,
    val camelCount: List<Int>,
    val camelPrize: List<Int>,
) {
    /**
     * Assumes seats 0 and 1: you = 0 gives 1, and you = 1 gives 0.
     */
    val opponent: Int get() = 1 - you
    /**
     * turn defaults to 0 when absent, so a snapshot without it counts as seat 0's turn.
     */
    val myTurn: Boolean get() = turn == you
    /** True once the round or the match has ended. */
    val over: Boolean get() = phase == "roundEnd" || phase == "matchEnd"

    /**
     * Seats past the parsed list read as 0; with herds = [3, 1], herd(2) returns 0.
     */
    fun herd(p: Int): Int = herds.getOrElse(p) { 0 }
    /**
     * Uses the same out-of-range fallback as herd, applied to the open list.
     */
    fun rupees(p: Int): Int = open.getOrElse(p) { 0 }

    /** Top token value of a good, or null when its stack is empty or missing. */
    fun top(good: Int): Int? = stock.getOrNull(good)?.firstOrNull()

    /** Sum of the top [n] token values of a good. */
    fun worth(good: Int, n: Int): Int = stock.getOrElse(good) { emptyList() }.take(n).sum()

    /** Number of empty token stacks. */
    fun emptyStacks(): Int = stock.count { it.isEmpty() }

    companion object {
        /**
         * A null array yields length 0, so the range is empty and the !! inside the lambda is
         * never reached. A present element of the wrong type makes the getter throw JSONException.
         */
        private fun JSONArray?.ints(): List<Int> = (0 until (this?.length() ?: 0)).map { this!!.getInt(it) }
        private fun JSONArray?.bools(): List<Boolean> = (0 until (this?.length() ?: 0)).map { this!!.getBoolean(it) }
        private fun JSONArray?.strs(): List<String> = (0 until (this?.length() ?: 0)).map { this!!.getString(it) }
        private fun JSONArray?.cards(): List<Card> = (0 until (this?.length() ?: 0)).map { Card.from(this!!.getJSONObject(it)) }
        /**
         * Every entry of the outer array must itself be an array, or getJSONArray throws. An empty
         * inner array becomes an empty stack, which emptyStacks counts.
         */
        private fun JSONArray?.nested(): List<List<Int>> =
            (0 until (this?.length() ?: 0)).map { this!!.getJSONArray(it).ints() }

        /**
         * roundWon and winner default to -1 and target defaults to 2. All other missing ints
         * default to 0.
         */
        fun from(o: JSONObject): GameState = GameState(
            room = o.optString("room"),
            you = o.optInt("you"),
            names = o.optJSONArray("names").strs(),
            online = o.optJSONArray("online").bools(),
            phase = o.optString("phase"),
            turn = o.optInt("turn"),
            hand = o.optJSONArray("hand").cards(),
            oppHand = o.optJSONArray("oppHand").cards(),
            market = o.optJSONArray("market").cards(),
            herds = o.optJSONArray("herds").ints(),
            deckCount = o.optInt("deckCount"),
            stock = o.optJSONArray("stock").nested(),
            tokens = o.optJSONArray("tokens").nested(),
            bonus = o.optJSONArray("bonus").let { arr ->
                (0 until (arr?.length() ?: 0)).map { i ->
                    val seat = arr!!.getJSONArray(i)
                    (0 until seat.length()).map { j ->
                        val token = seat.getJSONObject(j)
                        // value stays null when the key is missing or holds JSON null, so a null
                        // value is not confused with a real 0.
                        BonusToken(
                            size = token.optInt("size"),
                            value = token.takeIf { it.has("value") && !it.isNull("value") }
                                ?.getInt("value"),
                        )
                    }
                }
            },
            open = o.optJSONArray("open").ints(),
            sellable = o.optJSONArray("sellable").ints(),
            takeable = o.optJSONArray("takeable").ints(),
            canCamels = o.optBoolean("canCamels"),
            canExchange = o.optBoolean("canExchange"),
            round = o.optInt("round"),
            wins = o.optJSONArray("wins").ints(),
            roundWon = o.optInt("roundWon", -1),
            matchOver = o.optBoolean("matchOver"),
            winner = o.optInt("winner", -1),
            ready = o.optJSONArray("ready").bools(),
            waiting = o.optBoolean("waiting"),
            log = o.optJSONArray("log").strs(),
            target = o.optInt("target", 2),
            score = o.optJSONArray("score").ints(),
            camelCount = o.optJSONArray("camelCount").ints(),
            camelPrize = o.optJSONArray("camelPrize").ints(),
        )
    }
}
