package com.dorbevia.liuyao.share

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

@Composable
fun CaptureHost(request: CaptureRequest?) {
    request ?: return
    val graphicsLayer = rememberGraphicsLayer()
    // Scales density so widthDp maps exactly to pixelWidth: 1080 px over 360 dp gives 3.
    val captureDensity = Density(
        density = request.pixelWidth / request.widthDp.toFloat(),
        fontScale = 1f,
    )
    var size = IntSize.Zero

    Box(
        modifier = Modifier
            .layout { measurable, _ ->
                val constraints = request.pixelHeight
                    ?.let { Constraints.fixed(width = request.pixelWidth, height = it) }
                    ?: Constraints(minWidth = request.pixelWidth, maxWidth = request.pixelWidth)
                val placeable = measurable.measure(constraints)
                size = IntSize(placeable.width, placeable.height)
                // Reporting a 0x0 size keeps the capture host from taking space in its parent,
                // while the child is still placed and drawn for recording.
                layout(0, 0) {
                    placeable.place(0, 0)
                }
            }
            .drawWithContent {
                // Uses the size captured during layout, which runs before draw.
                graphicsLayer.record(size = size) { drawContent() }
            },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        CompositionLocalProvider(LocalDensity provides captureDensity) {
            request.content()
        }
    }

    LaunchedEffect(request) {
        // Wait two frames so the content has been recorded into the layer before capturing it.
        withFrameNanos {}
        withFrameNanos {}
        // A failed capture reaches onDone as null.
        val bitmap = runCatching {
            graphicsLayer.toImageBitmap().asAndroidBitmap()
        }.getOrNull()
        request.onDone(bitmap)
    }
}
