package de.zenlavia.jaipur.core

import org.json.JSONObject

/** Eine Karte nach ihrer Nummer; [good] ist null, solange sie verdeckt ist. */
data class Card(val id: Int, val good: Int?) {
    val isCamel: Boolean get() = good == Goods.CAMEL

    companion object {
        fun from(o: JSONObject) = Card(o.optInt("id"), if (o.isNull("good")) null else o.getInt("good"))
    }
}
