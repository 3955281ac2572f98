package de.zenlavia.jaipur.core

import android.content.res.AssetManager
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Die Bilder der Karten und Marken aus assets/art, nach Namen (Goods.keys, back, coin-…). */
class Art(private val assets: AssetManager) {
    private var images by mutableStateOf<Map<String, ImageBitmap>>(emptyMap())

    operator fun get(name: String): ImageBitmap? = images[name]
    val back: ImageBitmap? get() = images["back"]

    /** Liest alle Bilder abseits des Hauptthreads. */
    suspend fun load() {
        images = withContext(Dispatchers.IO) {
            assets.list(DIR).orEmpty().filter { it.endsWith(".png") }.associate { f ->
                f.removeSuffix(".png") to assets.open("$DIR/$f").use { BitmapFactory.decodeStream(it).asImageBitmap() }
            }
        }
    }

    private companion object {
        const val DIR = "art"
    }
}

/** Die Namen der Bilder. */
object CardArt {
    fun coin(value: Int) = "coin-$value"
}
