package com.dorbevia.liuyao.ui.history

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor

fun AppModel.selectFirstTab() {
    selectTab(0)
}

/**
 * This sets the label that screen readers announce for this element.
 */
fun SemanticsPropertyReceiver.setContentDescriptionAsk() {
    contentDescription = "去问一件事"
}

fun MutableState<String>.setTextState(str: String) {
    value = str
}

private fun MutableState<CastRecord?>.setSelectedRecord(r: CastRecord) {
    value = r
}

private fun MutableState<String>.setKeywordState(str: String) {
    value = str
}

private fun MutableState<String>.setSearchState(str: String) {
    value = str
}

fun MutableState<String>.setFilterState(s: String) {
    value = s
}

private fun MutableState<String>.setSortState(s: String) {
    value = s
}

// Draws one dashed gold frame when inset is 1, otherwise two halves split by a 24dp gap.
fun DrawScope.drawDashedFrame(
    inset: Int,
) {
    val r = 2.dp.toPx()
    // The dash pattern is 4dp on and 4dp off, starting at phase 0. Sizes are converted to pixels
    // at draw time, so they follow the current density.
    val stroke = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f,
        ),
    )

    // Only an inset of exactly 1 draws a single frame. Any other value, including 0 or a negative,
    // draws the split pair.
    if (inset == 1) {
        drawRoundRect(
            color = AppColor.gold.copy(alpha = 0.275f),
            size = size,
            cornerRadius = CornerRadius(r),
            style = stroke,
        )
    } else {
        // Each half gets the width left after the 24dp gap, split in two. For example, at density
        // 1 a 200px-wide area gives (200 - 24) / 2 = 88px halves, and the right half starts at x =
        // 112.
        val w = (size.width - 24.dp.toPx()) / 2f
        // Left half
        drawRoundRect(
            color = AppColor.gold.copy(alpha = 0.275f),
            size = Size(w, size.height),
            cornerRadius = CornerRadius(r),
            style = stroke,
        )
        // Right half (offset past the center gap)
        val rightX = w + 24.dp.toPx()
        drawRoundRect(
            color = AppColor.gold.copy(alpha = 0.275f),
            topLeft = Offset(rightX, 0f),
            size = Size(w, size.height),
            cornerRadius = CornerRadius(r),
            style = stroke,
        )
    }
}
