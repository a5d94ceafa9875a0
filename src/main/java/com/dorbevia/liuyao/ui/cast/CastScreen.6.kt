package com.dorbevia.liuyao.ui.cast

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.theme.AppColor

private fun Modifier.onFormedLinesBoundsChanged(controller: CastController): Modifier = onGloballyPositioned {
    controller.linesFrame = it.boundsInWindow()
}

private fun GraphicsLayerScope.formedLinesGraphicsLayer(
    unit: Float,
    scale: Float,
    baseY: Float,
    index: Int,
    controller: CastController,
) {
    translationX = unit * scale
    // Indices 0–5 are centred on baseY with 7.88dp between lines. Index 0 sits 19.7dp above and
    // index 5 sits 19.7dp below, before scaling.
    translationY = (baseY + ((index - 2.5f) * 7.880001f).dp.toPx()) * scale
    alpha = controller.gatherOpacity.value
}

private fun Modifier.formedLinesSemantics(
    formed: Boolean,
    controller: CastController,
    index: Int,
    model: AppModel,
): Modifier = semantics {
    contentDescription = if (formed) {
        "${controller.lineName(index)}，${controller.valueName(model.values[index])}"
    } else {
        "待成爻"
    }
}

private fun GraphicsLayerScope.stampScaleLayer(progress: Float) {
    // At full progress the stamp narrows to about 0.939 and flattens to about 0.978.
    scaleX = 1f - 0.0613333f * progress
    scaleY = 1f - 0.02222222f * progress
}

/** 戳印淡入与缩放（仅作用于当前爻） */
private fun GraphicsLayerScope.stampLayer(controller: CastController, index: Int) {
    // Lines other than the current one stay fully opaque and unscaled.
    alpha = if (controller.isCurrent(index)) controller.stampOpacity.value else 1f
    val s = if (controller.isCurrent(index)) controller.stampScale.value else 1f
    scaleX = s
    scaleY = s
}

/**
 * 单根爻线，含未落下的虚线占位。
 */
@Composable
private fun LineBar(
    controller: CastController,
    index: Int,
    modifier: Modifier,
) {
    val model = controller.model
    val progress = controller.gatherProgress.value
    val landed = index < controller.landed
    val lineOn = controller.moving(index)
    val result = if (landed) {
        (if (lineOn && (!controller.isCurrent(index) || controller.stampOpacity.value > 0f)) {
            AppColor.cinnabarHi.copy(alpha = 0.40f)
        } else {
            AppColor.castLine.copy(alpha = 0.35f)
        })
    } else {
        null
    }
    // 光晕宽度：变爻随红光增宽，静爻按明暗主题取固定值
    val baseW = if (lineOn) {
        // A redGlow of 1 doubles the current moving line's glow from 8 to 16.
        8f + (if (controller.isCurrent(index)) controller.redGlow.value * 8f else 0f)
    } else if (AppColor.isLight) {
        2f
    } else {
        10f
    }
    // The glow shrinks to zero as gathering completes. A width of 0 then skips the glow in
    // drawLineSegment.
    val w = baseW * (1f - progress)
    Canvas(
        modifier = modifier.drawWithContent { drawContent() },
    ) {
        val h = size.height
        val width = size.width
        if (index >= controller.landed || index >= model.values.size) {
            // 雾金描边占位虚线
            drawRoundRect(
                color = AppColor.gold.copy(alpha = 0.22f),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                ),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
            // Without a value there is nothing to read, so stop after the placeholder rather than
            // index past values.
            if (index >= model.values.size) return@Canvas
        }
        // The current line is drawn even before it lands, so its ink wipe can play.
        if (!landed && !controller.isCurrent(index)) return@Canvas
        val outer = lineOn && progress > 0f
        val ink1 = if (controller.isCurrent(index)) controller.inkFirst.value else 1f
        val ink2 = if (controller.isCurrent(index)) controller.inkSecond.value else 1f
        // An odd value is yang, drawn as one full-width bar. An even value is yin, drawn as two
        // bars.
        val isYang = model.values[index] % 2 == 1
        if (isYang) {
            drawLineSegment(result, w, h, outer, 0f, width, ink1, this)
        } else {
            // At progress 1 each yin half shrinks by 1.1875dp, from 64dp to about 62.8dp.
            val segW = 64.dp.toPx() * (1f - 0.018554688f * progress)
            drawLineSegment(result, w, h, outer, 0f, segW, ink1, this)
            drawLineSegment(result, w, h, outer, width - segW, segW, ink2, this)
        }
    }
}

/** 单段横线：外层光晕 + 渐变线身，按 fraction 显现 */
private fun drawLineSegment(
    base: Color?,
    w: Float,
    h: Float,
    outer: Boolean,
    startX: Float,
    segW: Float,
    fraction: Float,
    scope: DrawScope,
) {
    with(scope) {
        if (base != null && w > 0f) {
            drawRoundRect(
                color = base.copy(alpha = base.alpha * 0.5f),
                topLeft = Offset(startX - w / 3f, -w / 3f),
                size = Size(segW * fraction + w / 1.5f, h + w / 1.5f),
                cornerRadius = CornerRadius(w, w),
            )
        }
        val lineBrush = Brush.horizontalGradient(
            0f to if (outer) AppColor.cinnabar else AppColor.castLineHi,
            0.6f to if (outer) AppColor.cinnabar else AppColor.castLine,
            1.0f to if (outer) AppColor.cinnabar else AppColor.castLineHi,
            startX = startX,
            endX = startX + segW,
        )
        // 仅在 fraction 区间内显现（沿水平向右擦出）
        with(drawContext) {
            val saveSize = drawContext.size
            // The clip must not carry over to the second yin bar. It is restored in finally, even
            // if drawing throws.
            canvas.save()
            try {
                transform.clipRect(
                    left = startX,
                    top = 0f,
                    right = startX + segW * fraction,
                    bottom = h,
                    clipOp = ClipOp.Intersect,
                )
                drawRoundRect(
                    brush = lineBrush,
                    topLeft = Offset(startX, 0f),
                    size = Size(segW, h),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                )
            } finally {
                canvas.restore()
                drawContext.size = saveSize
            }
        }
    }
}
