/*
 * Dp dimensions and one fixed opaque color for a custom-drawn switch.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * 自绘开关的尺寸与颜色。
 */
object AppToggle {
    val width = 44.dp
    val height = 24.dp
    /** 关闭态轨道底色。 */
    val offTrack = Color(0xFF36322F)
}
