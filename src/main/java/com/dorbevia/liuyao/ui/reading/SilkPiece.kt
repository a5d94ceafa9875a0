package com.dorbevia.liuyao.ui.reading

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * A slice of a card kept in its own graphics layer.
 */
class SilkPiece(val layer: GraphicsLayer) {
    /**
     * Window coordinates ignoring clipping, so a partly hidden piece keeps its full size;
     * Rect.Zero until first positioned.
     */
    var bounds by mutableStateOf(Rect.Zero)

    /** Tracks the window bounds and records the content into the layer, drawing the layer here
     *  only while drawHere() is true. */
    fun modifier(drawHere: () -> Boolean = { true }): Modifier = Modifier
        .onGloballyPositioned { bounds = it.boundsInWindow(clipBounds = false) }
        .drawWithContent {
            // Recorded on every draw, even when hidden here, so the layer always holds current
            // content.
            layer.record { this@drawWithContent.drawContent() }
            // The content is drawn only through the layer, so nothing shows here while drawHere()
            // is false.
            if (drawHere()) drawLayer(layer)
        }
}
