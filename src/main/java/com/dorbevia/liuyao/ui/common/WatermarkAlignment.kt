package com.dorbevia.liuyao.ui.common

import androidx.compose.ui.geometry.Offset

/** 水印可见重心校正（按 em 宽度的比例）。 */
internal fun watermarkVisualOffset(mark: String, emWidth: Float): Offset = when (mark) {
    "问" -> Offset(emWidth * 0.003687262f, emWidth * 0.002183428f)
    "静" -> Offset(emWidth * 0.012610836f, emWidth * -0.000787131f)
    "例" -> Offset(0f, 0f)
    "字" -> Offset(emWidth * 0.013112774f, emWidth * 0.001000143f)
    "信" -> Offset(emWidth * 0.009166025f, emWidth * -0.004260822f)
    "止" -> Offset(emWidth * 0.011894864f, emWidth * -0.013333333f)
    else -> Offset.Zero
}
