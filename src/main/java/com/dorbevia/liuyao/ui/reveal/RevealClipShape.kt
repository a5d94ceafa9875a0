/*
 * Clips content to a rounded band whose top moves from the pivot height up to 0 as progress grows
 * from 0 to 1.
 */
package com.dorbevia.liuyao.ui.reveal

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

internal class RevealClipShape(
    private val progress: Float,
    private val pivot: Float,
) : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline {
        // Example at density 1 with pivot 100dp, height 400px and progress 0.5: top is 50 and
        // bottom is 250. At progress 0 the band has zero height at the pivot, and at progress 1 it
        // covers the full height.
        val top = with(density) { pivot.dp.toPx() } * (1f - progress)
        val bottom = top + size.height * progress
        val radius = with(density) { 8.dp.toPx() }
        return Outline.Rounded(
            RoundRect(0f, top, size.width, bottom, CornerRadius(radius)),
        )
    }
}
