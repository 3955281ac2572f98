package de.zenlavia.jaipur.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.Constraints

// Measures the content at its natural size, then scales it down (never up) to fit the
// available space and centres it.
@Composable
fun Anpassen(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    SubcomposeLayout(modifier) { zwänge ->
        val frei = zwänge.copy(minWidth = 0, minHeight = 0, maxHeight = Constraints.Infinity)
        val natürlich = subcompose("probe") { content() }.map { it.measure(frei) }
        val naturB = natürlich.maxOfOrNull { it.width } ?: 0
        val naturH = natürlich.maxOfOrNull { it.height } ?: 0
        val skelBreit = zwänge.maxWidth.toFloat()
        val skelHoch = zwänge.maxHeight.toFloat()
        // Capped at 1, so content is never enlarged; an empty or zero-size probe gives 1.
        val faktor = minOf(
            1f,
            if (naturH > 0) skelHoch / naturH else 1f,
            if (naturB > 0) skelBreit / naturB else 1f,
        )
        val echt = subcompose("echt") {
            Box(
                Modifier.graphicsLayer(scaleX = faktor, scaleY = faktor, transformOrigin = TransformOrigin.Center),
                content = { content() },
            )
        }.map { it.measure(frei) }
        layout(zwänge.maxWidth, zwänge.maxHeight) {
            // Placeables keep their unscaled size, so offsets can go negative; scaling about the
            // centre then puts the shrunk image in the middle.
            echt.forEach { p -> p.place((zwänge.maxWidth - p.width) / 2, (zwänge.maxHeight - p.height) / 2) }
        }
    }
}
