/*
 * Centralises fixed Dp sizes for touch targets, buttons, divination props, hexagram specs and
 * layout widths, so screens reference one shared value.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

/**
 * 各处规定尺寸集中定义。
 */
object AppSize {
    // 触控
    /** 最小触控目标。 */
    val touchMin = 44.dp

    // 主按钮尺寸
    val primaryButtonHeight = 52.dp
    val secondaryButtonHeight = 48.dp
    val seal = 64.dp          // 印章按钮
    val iconButton = 44.dp

    // 占卜器具
    val dial = 330.dp
    val shellW = 160.dp
    val shellH = 188.dp
    val coin = 52.dp
    val silkCardW = 318.dp
    val silkCardH = 568.dp
    val silkStripH = 76.dp

    /**
     * Each spec takes four Dp values, and all four grow together from S through M to L.
     */
    val hexagramS = HexagramSizeSpec(24.dp, 3.dp, 4.dp, 3.dp)
    val hexagramM = HexagramSizeSpec(36.dp, 4.dp, 6.dp, 4.dp)
    val hexagramL = HexagramSizeSpec(160.dp, 10.dp, 26.dp, 14.dp)

    // 布局
    /** 视觉基准宽度。 */
    val designWidth = 390.dp
    /**
     * For width checks, maxContentWidth (420) sits between designWidth (390) and
     * wideWindowThreshold (500).
     */
    val maxContentWidth = 420.dp
    /** 超过此宽度视为宽窗口。 */
    val wideWindowThreshold = 500.dp
}
