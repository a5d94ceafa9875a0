/*
 * Draws a sinking-ink animation in a fixed 330dp square. The question text, or a single glyph when
 * the question is empty, moves down, shrinks, blurs and fades. Unless `reduced` is set, four gold
 * ovals fall toward x 165dp and a glow strip is drawn there. All motion comes from
 * `SinkInkAnimator` values read inside layer and draw blocks, and `ink.fade` dims the whole layer.
 */
package com.dorbevia.liuyao.ui.cast

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import kotlin.math.ceil

@Composable
fun SinkInkLayer(question: String, ink: SinkInkAnimator, reduced: Boolean) {
    // Clamping to at least 1 means a smaller font scale never shrinks the text box below its base
    // height.
    val scale = maxOf(1.0f, AppTheme.fontScale())
    val baseSize = if (question.isEmpty()) 40.0f * scale else 18.0f * scale
    // Worked example at scale 1: a question gives ceil(18 × 1.5 × 3) = 81 for three lines. An
    // empty question gives 40 × 1.5 = 60, which the next line raises to the 64dp minimum.
    val lineHeight = ceil(baseSize * 1.50f * if (question.isEmpty()) 1.0f else 3.0f)
    val boxHeight = maxOf(64.0f, lineHeight)
    // Dividing the scale back out gives 40 or 18, and that value is what is passed to
    // `AppTheme.fs`; only `boxHeight` keeps the scaled size.
    val metricSize = baseSize / scale

    Box(
        modifier = Modifier
            .size(330.dp)
            .graphicsLayer { alpha = ink.fade.value },
    ) {
        Box(
            modifier = Modifier
                .size(width = 330.dp, height = 244.dp)
                .offset(y = (-170).dp)
                .clipToBounds(),
        ) {
            Box(
                modifier = Modifier
                    .offset(x = 15.dp, y = (106f - boxHeight / 2f).dp)
                    .size(width = 300.dp, height = boxHeight.dp)
                    .graphicsLayer {
                        val value = ink.progress.value
                        // At progress 1 the text has moved 146dp down and, by the next lines, is
                        // scaled to 0.08.
                        translationY = (146f * value).dp.toPx()
                        val sourceScale = 1.0f - 0.92f * value
                        scaleX = sourceScale
                        scaleY = sourceScale
                        alpha = ink.textOpacity.value
                    }
                    .blur((1.2f * ink.progress.value).dp)
                    .testTag("sink-question"),
                contentAlignment = Alignment.Center,
            ) {
                GlyphText(
                    text = if (question.isEmpty()) "問" else question,
                    face = if (question.isEmpty()) Face.BodyStrong else Face.Body,
                    size = AppTheme.fs(metricSize),
                    color = AppColor.moon,
                    letterSpacing = AppTheme.fs(1.0f),
                    lineHeight = if (question.isEmpty()) TextUnit.Unspecified else AppTheme.fs(metricSize * 1.5f),
                    textAlign = TextAlign.Center,
                    maxLines = if (question.isEmpty()) 1 else 3,
                )
            }

            if (!reduced) {
                Canvas(
                    modifier = Modifier
                        .size(width = 330.dp, height = (244 + 170).dp)
                        .offset(y = 0.dp),
                ) {
                    // Starting sizes, positions and colours of the four drops, indexed 0..3 in
                    // step with `ink.drops` and `ink.dropOpacity`.
                    val startWidth = floatArrayOf(7.0f, 5.0f, 4.0f, 4.0f)
                    val startHeight = floatArrayOf(9.0f, 7.0f, 5.0f, 6.0f)
                    val startX = floatArrayOf(150.0f, 172.0f, 186.0f, 138.0f)
                    val startY = floatArrayOf(-28.0f, -32.0f, -24.0f, -20.0f)
                    val dropColor = listOf(
                        AppColor.gold,
                        AppColor.goldHi,
                        AppColor.gold,
                        AppColor.goldLo,
                    )

                    // Each drop shrinks while it falls toward the glow.
                    for (index in 0 until 4) {
                        val drop = ink.drops[index].value
                        // At drop = 1 each oval is 30% of its start size, so drop 0 goes from 7×9
                        // to 2.1×2.7dp.
                        val shrink = 1.0f - 0.7f * drop
                        val width = startWidth[index] * shrink
                        val height = startHeight[index] * shrink
                        // Moves the oval's centre from `startX` to 165dp; drop 0 starts with its
                        // left edge at 146.5dp.
                        val finalX = (startX[index] + (165.0f - startX[index]) * drop - width / 2).dp.toPx()
                        // The +170/-170 pair leaves a net +170 shift into canvas space. The oval's
                        // top is placed so its centre stays at start height over two below the
                        // path. At drop = 1 that centre reaches outer y 82 plus half the start
                        // height, past the clip's bottom edge at 74dp.
                        val finalY = (startY[index] + 170f + (82.0f - startY[index]) * drop + startHeight[index] / 2 - height / 2 + 170f).dp.toPx() - 170f.dp.toPx()
                        drawOval(
                            color = dropColor[index],
                            topLeft = Offset(finalX, finalY),
                            size = Size(width.dp.toPx(), height.dp.toPx()),
                            alpha = ink.dropOpacity[index].value,
                        )
                    }
                }
            }
        }

        if (!reduced) {
            // The 42dp-wide strip spans x 144..186, so it is centred on the drops' target x of
            // 165dp.
            Canvas(
                modifier = Modifier
                    .offset(x = 144.dp, y = 68.dp)
                    .size(width = 42.dp, height = 12.dp)
                    .graphicsLayer { alpha = ink.glow.value },
            ) {
                // The gradient fades from 35% to 0 alpha over 24dp from the centre of the 42×12dp
                // area; it is drawn by default about that centre.
                val brush = Brush.radialGradient(
                    colors = listOf(
                        AppColor.goldEntry.copy(alpha = 0.35f),
                        AppColor.goldEntry.copy(alpha = 0f),
                    ),
                    radius = 24.dp.toPx(),
                )
                drawRoundRect(
                    brush = brush,
                    cornerRadius = CornerRadius(6.dp.toPx()),
                )
            }
        }
    }
}
