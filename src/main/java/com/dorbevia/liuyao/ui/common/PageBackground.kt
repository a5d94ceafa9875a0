package com.dorbevia.liuyao.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset

import com.dorbevia.liuyao.R
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppFontSize
import com.dorbevia.liuyao.theme.AppPageBackground
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.displayFaceOf

import kotlin.math.roundToInt

/**
 * The shared page backdrop: a full-bleed ink field with a radial glow from the top centre, a tiled
 * grain overlay on dark themes, and an optional faint decorative `watermark` glyph anchored at
 * [watermarkTop] / [watermarkRight] from the top-right corner.
 *
 * The backdrop is purely decorative, so its semantics are cleared.
 */
@Composable
fun PageBackground(
    watermark: String = "",
    watermarkTop: Dp = AppPageBackground.watermarkTop,
    watermarkRight: Dp = AppPageBackground.watermarkRight,
    modifier: Modifier = Modifier,
) {
    val grain = ImageBitmap.imageResource(R.drawable.grain)
    // Keyed on the bitmap, so the tiled shader is built once per grain image rather than on every
    // recomposition.
    val grainBrush = remember(grain) {
        ShaderBrush(ImageShader(grain, TileMode.Repeated, TileMode.Repeated))
    }
    // The watermark is measured unconstrained and can spill past the page, so clipping keeps it
    // within these bounds.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .clearAndSetSemantics { }
            .drawBehind {
                drawRect(AppColor.ink)
                // The glow reaches plain ink at 58% of its radius. With a height of 1000px and
                // glowScale 1, the radius is 600px and the glow ends about 348px below the top
                // edge.
                drawRect(
                    Brush.radialGradient(
                        colorStops = arrayOf(
                            0f to AppColor.inkGlow,
                            AppPageBackground.glowEnd to AppColor.ink,
                            1f to AppColor.ink,
                        ),
                        center = Offset(size.width / 2f, 0f),
                        radius = size.height * AppPageBackground.glowRadiusRatio * AppDecor.glowScale,
                    ),
                )
                if (!AppColor.isLight) {
                    // Tiled grain texture, only on dark themes.
                    drawRect(grainBrush, alpha = AppPageBackground.grainOpacity)
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // No glyph is composed when the mark is empty or the decor level is zero or below.
        if (watermark.isNotEmpty() && AppDecor.watermark > 0f) Watermark(watermark, watermarkTop, watermarkRight)
    }
}

/**
 * Renders [mark] as a large, nearly transparent gold glyph in the face chosen by [displayFaceOf],
 * placed [right] in from the right edge and [top] down from the top, corrected by the mark's
 * visual ink offset.
 */
@Composable
private fun BoxScope.Watermark(
    mark: String,
    top: Dp,
    right: Dp,
) {
    val size = AppTheme.fs(AppFontSize.watermark)
    val markFace = displayFaceOf(mark)
    val lineHeight = AppTheme.lineHeight(1f)
    val markColor = AppColor.alpha(AppColor.gold, AppPageBackground.watermarkOpacity)
    // The tag includes the mark, so each screen's watermark can be located separately.
    val testTag = "page-watermark-$mark"
    GlyphText(
        mark,
        markFace,
        size,
        markColor,
        Modifier
            .testTag(testTag)
            .layout { measurable, constraints ->
                // Measure unconstrained so the glyph keeps its natural size.
                val placeable = measurable.measure(Constraints())
                val visual = watermarkVisualOffset(mark, placeable.width.toFloat())
                // The layout takes the full available size so the glyph can be placed against the
                // right edge. With maxWidth 400, right 24px and a glyph width of 300, x is 76 plus
                // the visual offset.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // Anchor to the right edge, then shift by the glyph's visual ink offset.
                    placeable.place(
                        IntOffset(
                            constraints.maxWidth - right.roundToPx() - placeable.width + visual.x.roundToInt(),
                            top.roundToPx() + visual.y.roundToInt(),
                        ),
                    )
                }
            },
        lineHeight = lineHeight,
        softWrap = false,
    )
}

/**
 * A full-size page: a deep-ink backdrop with the content column centred and capped at
 * [AppSize.maxContentWidth], holding a [PageBackground] with the screen's [watermark] beneath
 * [content].
 */
@Composable
fun PageFrame(
    watermark: String = "",
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier
            .fillMaxSize()
            .drawBehind {
                // Ink fill outside the width-limited column.
                drawRect(AppColor.ink)
            },
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before fillMaxSize, so the column fills only up to the cap and the outer
        // ink shows beside it on wide screens.
        Box(
            Modifier
                .widthIn(max = AppSize.maxContentWidth)
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Declared before content so the backdrop draws beneath it.
            PageBackground(watermark)
            content()
        }
    }
}
