package com.dorbevia.liuyao.ui.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorbevia.liuyao.theme.ActionViewport
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppIconButton
import com.dorbevia.liuyao.theme.HeritageIcons

/**
 * Stroke icon drawn from the [HeritageIcons] path table. The path data is in a
 * 24×24 viewBox, scaled to fit. Pass [filled] to fill the path instead of stroking it.
 */
@Composable
fun StrokeIcon(
    name: String,
    size: Dp,
    color: Color = AppColor.gold,
    strokeWidth: Float = 1.35f,
    filled: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The path is rebuilt only when the name changes, not on every recomposition.
    val path = remember(name) { HeritageIcons.path(name) }
    Canvas(modifier = modifier.size(size)) {
        // Fits the shorter side, so a 48×32 px canvas scales by 32/24 ≈ 1.33. Unlike ActionGlyph,
        // strokeWidth is in viewBox units and grows with the icon: 1.35 draws about 1.8 px here.
        val scale = this.size.minDimension / 24f
        withTransform({ scale(scale, scale, Offset.Zero) }) {
            drawPath(
                path = path,
                color = color,
                alpha = 1f,
                style = if (filled) Fill else Stroke(width = strokeWidth, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/**
 * Action-bar glyph. Its line width is constant in dp, independent of the glyph's viewBox;
 * the cropped viewBox is reproduced via [ActionViewport].
 */
@Composable
fun ActionGlyph(
    name: String,
    size: Dp,
    color: Color = AppColor.gold,
    lineWidth: Float = AppIconButton.actionStroke,
    modifier: Modifier = Modifier,
) {
    // The light palette uses its own back glyph.
    val resolvedName = if (name == "back" && AppColor.isLight) "backLight" else name
    // Keyed on the resolved name, so a palette switch reloads the back glyph.
    val path = remember(resolvedName) { HeritageIcons.path(resolvedName) }
    val viewport = remember(resolvedName) { HeritageIcons.actionViewport(resolvedName) }
    Canvas(modifier = modifier.size(size)) {
        val scale = this.size.minDimension / viewport.side
        // Translate comes after scale, so it is in viewBox units and moves the crop's top-left
        // corner to the canvas origin.
        withTransform({ scale(scale, scale, Offset.Zero); translate(-viewport.x, -viewport.y) }) {
            // The stroke is applied in viewBox units, so divide by the scale to keep
            // the line width constant in dp regardless of viewport or canvas size.
            drawPath(
                path = path,
                color = color,
                style = Stroke(width = lineWidth.dp.toPx() / scale, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}
