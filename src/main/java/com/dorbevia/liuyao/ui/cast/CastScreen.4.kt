package com.dorbevia.liuyao.ui.cast

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText

// Each dial tick is rotated by 30° per step.
private fun dialTickRotation(tick: Int, layer: GraphicsLayerScope) {
    // Twelve ticks make a full turn: tick 12 gives 360°, the same as tick 0.
    layer.rotationZ = tick * 30f
}

/**
 * Sign is flipped so the dial turns against the angle, at two degrees per unit: angle 45.0 gives
 * rotationZ -90°.
 */
private fun dialRotationByAngle(angle: Double, layer: GraphicsLayerScope) {
    // degrees = -angle * 2.0°
    layer.rotationZ = (-angle * 360.0 / 180.0).toFloat()
}

@Composable
private fun IdlePrompt(promptSize: Float, promptLines: Int, promptHeight: Float, modifier: Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The box height is fixed by promptHeight, not by the text, so promptLines and
        // promptHeight must agree; lines are 1.2× the size, e.g. size 16 gives 19.2 per line.
        GlyphText(
            text = "轻点龟壳掷钱，长按可一次起卦",
            variant = Face.uiTitle,
            size = AppTheme.fs(promptSize),
            color = if (AppColor.isLight()) AppColor.accentText else AppColor.labelText,
            modifier = Modifier
                .padding(start = 16.dp, top = 40.dp, end = 16.dp, bottom = 0.dp)
                .height(promptHeight.dp)
                .testTag("cast-idle-prompt"),
            letterSpacing = AppTheme.fs(AppDecor.track(1.0f)),
            lineHeight = AppTheme.fs(promptSize * 1.2f),
            align = TextAlign.Center,
            maxLines = promptLines,
        )
        Row(
            modifier = Modifier.padding(top = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Row draws these six labels left to right in list order.
            listOf("初", "二", "三", "四", "五", "上").forEach { pos ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .border(1.dp, AppColor.gold.copy(alpha = 0.45f), CircleShape),
                    )
                    // Height follows the font scale so the 11-size label keeps its 15.95 box ratio
                    // when the user enlarges text.
                    GlyphText(
                        text = pos,
                        variant = Face.BodyStrong,
                        size = AppTheme.fs(11f),
                        color = AppColor.moon3,
                        modifier = Modifier.height((AppTheme.fontScale() * 15.95f).dp),
                    )
                }
            }
        }
    }
}
