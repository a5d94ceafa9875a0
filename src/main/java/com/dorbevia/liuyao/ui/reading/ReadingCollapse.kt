/*
 * Animates a shared transition of a paper and its characters, captured into graphics layers,
 * between a strip anchor and a non-strip anchor on two routes. ReadingCollapse.move starts a
 * global flight from the source's bounds, then navigates. On the new top route, RegisterSilkTarget
 * attaches the opposite kind of anchor as the target. ReadingCollapseOverlay waits for that
 * target's layout, animates progress to 1 and then clears the flight. While the flight runs, the
 * overlay morphs the paper rectangle, cross-fades both papers with the character areas cut out,
 * and moves each character between its paired positions; hides reports which anchors the flight
 * covers.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.ui.common.AppLifecycle
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.ui.LocalRouteOnTop
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Holds at most one flight at a time for the whole app, as Compose state so the overlay and the
 * anchors recompose when it changes.
 */
internal object ReadingCollapse {
    var flight by mutableStateOf<SilkFlight?>(null)
        private set

    val active: Boolean
        get() = flight != null

    fun move(
        source: SilkAnchor,
        enabled: Boolean,
        returning: Boolean = false,
        navigate: () -> Unit
    ) {
        // A move during a running flight is dropped entirely, including its navigate call.
        if (active) return
        val frame = source.paper.bounds
        // A flight starts only if the window is active and the source paper has a laid-out,
        // on-screen frame and a recorded layer; otherwise navigation happens without animation.
        if (
            enabled &&
            AppLifecycle.windowActive &&
            frame.width > 0 &&
            frame.height > 0 &&
            frame.top >= 0 &&
            source.paper.layer.size.width > 0
        ) {
            flight = SilkFlight(source, frame, returning)
        }
        navigate()
    }

    /**
     * Compares by identity, so only the exact anchor objects in the flight count as hidden.
     */
    fun hides(anchor: SilkAnchor): Boolean =
        flight?.let { it.source === anchor || it.target === anchor } == true

    fun finish() {
        flight = null
    }
}

@Composable
internal fun rememberSilkAnchor(strip: Boolean, name: String): SilkAnchor {
    val paper = rememberGraphicsLayer()
    val vertical = rememberGraphicsLayer()
    // One layer per character, keyed by its position.
    val characters = name.mapIndexed { index, _ -> key(index) { rememberGraphicsLayer() } }
    // Rebuilds the anchor when the strip flag, the name or any layer changes, so a longer name
    // gets new character pieces.
    return remember(strip, name, paper, vertical, characters) {
        SilkAnchor(strip, SilkPiece(paper), characters.map(::SilkPiece), SilkPiece(vertical))
    }
}

@Composable
internal fun RegisterSilkTarget(anchor: SilkAnchor, back: Boolean = false) {
    val onTop = LocalRouteOnTop.current
    val flight = ReadingCollapse.flight
    // Runs after each composition, so the target is set once this route is on top, and only an
    // anchor whose strip flag differs from the source's can become it.
    SideEffect {
        anchor.back = back
        if (onTop && flight != null && flight.source.strip != anchor.strip) flight.target = anchor
    }
}

@Composable
internal fun ReadingCollapseOverlay() {
    val flight = ReadingCollapse.flight ?: return
    val active = AppLifecycle.windowActive
    LaunchedEffect(flight, active) {
        // With the window inactive, or with no laid-out target within 1200 ms, the flight ends at
        // once without animating.
        if (active) {
            // Wait until the target paper has been laid out with a non-empty size.
            val target = withTimeoutOrNull(1200) {
                snapshotFlow { flight.target?.paper?.bounds }
                    .first { it != null && it.width > 0f && it.height > 0f }
            }
            if (target != null) {
                // Waits one frame before animating.
                withFrameNanos { }
                flight.progress.animateTo(1f, tween(Motion.ms(520), easing = AppMotion.inkCurve))
            }
        }
        // The identity check keeps this effect from clearing a newer flight that replaced this
        // one.
        if (ReadingCollapse.flight === flight) ReadingCollapse.finish()
    }
    // Swallows all pointer input while the flight is running.
    Canvas(Modifier.fillMaxSize().testTag("silk-shared-flight").pointerInput(flight) {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent().changes.forEach(PointerInputChange::consume)
            }
        }
    }) {
        val source = flight.source
        val target = flight.target
        val t = flight.progress.value
        // Without a laid-out target, the paper stays at the source bounds.
        val targetBounds = target?.paper?.bounds
            ?.takeIf { it.width > 0f && it.height > 0f }
            ?: flight.sourceBounds
        val paperBounds = lerp(flight.sourceBounds, targetBounds, t)
        val clip = Path().apply { addRoundRect(RoundRect(paperBounds, CornerRadius(8.dp.toPx()))) }
        // Before a target exists, or at progress 0, only the source paper is drawn inside the
        // rounded clip.
        if (target == null || t == 0f) {
            clipPath(clip) { drawPiece(source.paper, paperBounds) }
            return@Canvas
        }
        // Pairs source and target characters by index, up to the shorter list, and drops pairs
        // without bounds or without a recorded layer.
        val pairs = flight.sourcePieces.zip(target.pieces()).filter { (from, to) ->
            from.second.width > 0f && to.bounds.width > 0f &&
                    from.first.layer.size.width > 0 && to.layer.size.width > 0
        }
        // Interpolates a two-stop gradient in which an anchor with back set uses ink3/ink2 in a
        // dark theme, and silkHi/silkLo otherwise.
        val paperColors = listOf(
            lerp(
                if (flight.sourceBack && !AppColor.isLight) AppColor.ink3
                else AppColor.silkHi,
                if (target.back && !AppColor.isLight) AppColor.ink3 else AppColor.silkHi,
                t
            ),
            lerp(
                if (flight.sourceBack && !AppColor.isLight) AppColor.ink2
                else AppColor.silkLo,
                if (target.back && !AppColor.isLight) AppColor.ink2 else AppColor.silkLo,
                t
            )
        )
        clipPath(clip) {
            drawRect(
                Brush.verticalGradient(paperColors, paperBounds.top, paperBounds.bottom),
                paperBounds.topLeft,
                paperBounds.size
            )
            // revealing runs from 1 to 0 when leaving a strip, and from 0 to 1 when arriving at
            // one. With revealing 1, the strip gets alpha 1 and the other paper 0 (1 - 1.15,
            // clamped). At 0.5 they get about 0.23 and 0.425, and at 0 they get 0 and 1, so the
            // strip fades out as the other paper fades in.
            val revealing = if (source.strip) 1f - t else t
            val oldAlpha = ((revealing - 0.35f) / 0.65f).coerceIn(0f, 1f)
            val newAlpha = (1f - revealing * 1.15f).coerceIn(0f, 1f)
            drawPaper(
                source.paper,
                flight.sourceBounds,
                paperBounds,
                pairs.map { (from, _) ->
                    from.second
                },
                if (source.strip) oldAlpha else newAlpha
            )
            drawPaper(
                target.paper,
                targetBounds,
                paperBounds,
                pairs.map { (_, to) ->
                    to.bounds
                },
                if (target.strip) oldAlpha else newAlpha,
            )
            pairs.forEach { (from, to) ->
                val characterBounds = lerp(from.second, to.bounds, t)
                // Because the two anchors have different strip flags, this always draws the
                // character layer of the non-strip anchor.
                drawPiece(if (target.strip) from.first else to, characterBounds)
            }
        }
    }
}

/**
 * Scales the paper uniformly by the width ratio and keeps its aspect ratio, then clips it to
 * target. For example, a 100×300 source drawn into a 200×150 target uses scale 2, so the paper is
 * 600 tall and clipped to the target's 150. Character rectangles are mapped by the same offset and
 * scale and left unpainted.
 */
private fun DrawScope.drawPaper(
    paper: SilkPiece, source: Rect, target: Rect, characters: List<Rect>, alpha: Float
) {
    if (source.width <= 0f || source.height <= 0f) return
    val scale = target.width / source.width
    val scaledHeight = source.height * scale
    val paperBounds = Rect(target.left, target.top, target.right, target.top + scaledHeight)
    val scaledCharacters = characters.map { s ->
        Rect(
            target.left + (s.left - source.left) * scale,
            target.top + (s.top - source.top) * scale,
            target.left + (s.right - source.left) * scale,
            target.top + (s.bottom - source.top) * scale
        )
    }
    clipRect(target.left, target.top, target.right, target.bottom) {
        // Clips out each character area in turn, then paints the paper.
        fun paintPaper(index: Int) {
            val cutout = scaledCharacters.getOrNull(index)
            if (cutout == null) {
                drawPiece(paper, paperBounds, alpha)
            } else clipRect(cutout.left, cutout.top, cutout.right, cutout.bottom, ClipOp.Difference) {
                paintPaper(index + 1)
            }
        }
        paintPaper(0)
    }
}

/**
 * Stretches the layer to fill bounds, with independent horizontal and vertical scale factors.
 */
private fun DrawScope.drawPiece(piece: SilkPiece, bounds: Rect, alpha: Float = 1f) {
    val pieceWidth = piece.layer.size.width
    val pieceHeight = piece.layer.size.height
    if (pieceWidth <= 0 || pieceHeight <= 0 || alpha <= 0f) return
    val canvas = drawContext.canvas
    // An offscreen layer applies alpha to the piece as a whole, and the finally block restores it
    // even if drawing throws.
    if (alpha < 1f) canvas.saveLayer(bounds, Paint().apply { this.alpha = alpha })
    try {
        translate(bounds.left, bounds.top) {
            scale(
                scaleX = bounds.width / pieceWidth, scaleY = bounds.height / pieceHeight,
                pivot = Offset.Zero
            ) {
                drawLayer(piece.layer)
            }
        }
    } finally {
        if (alpha < 1f) canvas.restore()
    }
}
