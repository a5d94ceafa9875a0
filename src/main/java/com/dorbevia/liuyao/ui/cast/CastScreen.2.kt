package com.dorbevia.liuyao.ui.cast

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor

internal fun dialStartedAt(controller: CastController): Double = controller.dialStartedAt

internal fun updateDialFrame(controller: CastController, it: LayoutCoordinates) {
    controller.dialFrame = it.boundsInWindow()
}

// Soft shaded glow, squashed vertically to the canvas' aspect ratio.
internal fun DrawScope.drawDialGlow() {
    scale(
        scaleX = 1f,
        scaleY = size.height / size.width,
        pivot = Offset(size.width / 2f, size.height / 2f),
    ) {
        drawCircle(
            brush = Brush.radialGradient(
                0f to AppColor.shade(0.55f),
                1f to AppColor.shade(0f),
                center = center,
                radius = size.width / 2f,
            ),
            radius = size.width / 2f,
            center = center,
        )
    }
}

// Gold ring fading outwards, squashed vertically to the canvas' aspect ratio.
internal fun DrawScope.drawDialRing() {
    val radius = size.width / 2f
    scale(
        scaleX = 1f,
        scaleY = size.height / size.width,
        pivot = Offset(size.width / 2f, size.height / 2f),
    ) {
        val brush = Brush.radialGradient(
            0.45f to AppColor.gold,
            0.7f to AppColor.gold.copy(alpha = 0.5f),
            1f to AppColor.gold.copy(alpha = 0f),
            center = Offset(radius, size.height / 2f),
            radius = radius,
        )
        drawCircle(
            brush = brush,
            radius = radius,
            center = Offset(radius, size.height / 2f),
        )
    }
}

private fun applyShellGraphics(
    controller: CastController,
    alphaShell: Float,
    reduceMotion: Boolean,
    count: Float,
    dragX: Double,
    dragY: Double,
    dragTilt: Double,
    graphicsLayer: GraphicsLayerScope,
) {
    with(graphicsLayer) {
        // Dims slightly while pressed, on top of the shell's own alpha.
        alpha = (if (controller.pressing) 0.96f else 1f) * alphaShell
        var shellScale = 1f
        if (!reduceMotion && controller.pressing) {
            // Grows with count only while pressing with motion allowed: count 0 gives 0.995, count
            // 1 gives 1.035; otherwise the shell stays at 1.
            shellScale = count * 0.04f + 0.995f
        }
        scaleX = shellScale
        scaleY = shellScale
        translationX = if (reduceMotion) 0f
        else (controller.shellJitter.value + dragX.toFloat() * 0.16f).dp.toPx()
        translationY = if (!reduceMotion) (-dragY.toFloat() * 0.12f).dp.toPx() else 0f
        // The drag axes are passed swapped, so dragY drives rotationX and dragX drives rotationY,
        // each scaled by 0.55 × drag tilt over the drag length.
        tiltAxis(dragTilt * 0.55, dragY, dragX)
    }
}

internal fun semanticsCoinsTap(controller: CastController, semantics: SemanticsPropertyReceiver) {
    semantics.contentDescription = "龟壳，轻点掷一爻，长按一次补齐六爻"
    semantics.role = Role.Button
    semantics.onClick {
        tossCoinsTap(controller)
    }
}

internal fun tossCoinsTap(controller: CastController): Boolean {
    controller.toss("coins_tap")
    // Returning true reports the click action as handled.
    return true
}

internal fun applyCoinPoseLayer(
    pose: CoinPose,
    controller: CastController,
    reveal: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.rotationZ = pose.tilt.value
    // Any of the three factors at zero hides the coin.
    graphicsLayer.alpha = pose.opacity.value * controller.bottomEntrance.value * reveal
}

internal fun applyCoinFlipLayer(
    swayX: Double,
    spread: Float,
    swayY: Double,
    pose: CoinPose,
    magnitude: Double,
    graphicsLayer: GraphicsLayerScope,
) {
    with(graphicsLayer) {
        val spreadFactor = spread.toDouble()
        translationX = (1.15 * swayX * spreadFactor).toFloat().dp.toPx()
        translationY = (-swayY * 0.9 * spreadFactor).toFloat().dp.toPx()
        cameraDistance = density * 8.333333f
        rotationX = pose.flip.value +
            (if (magnitude > 0.0) (magnitude * 0.8 * swayY / magnitude).toFloat() else 0f)
        rotationY = if (magnitude > 0.0) (0.8 * magnitude * swayX / magnitude).toFloat() else 0f
    }
}

// Rotates the layer by `angle` degrees about the axis given by (x, y).
private fun GraphicsLayerScope.tiltAxis(angle: Double, x: Double, y: Double) {
    // Set before the early returns so the camera distance applies even without tilt.
    cameraDistance = density * 8.333333f
    val hypot = Math.hypot(x, y)
    if (angle == 0.0) {
        return
    }
    // A zero-length axis would give 0/0, so rotation is skipped.
    if (hypot == 0.0) {
        return
    }
    rotationX = (x * angle / hypot).toFloat()
    rotationY = (angle * y / hypot).toFloat()
}
