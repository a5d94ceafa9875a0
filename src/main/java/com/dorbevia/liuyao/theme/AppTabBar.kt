/*
 * Tab bar styling mixes Dp sizes with bare Float constants, and the Float values carry no unit
 * here.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

/**
 * 底部标签栏的尺寸与样式参数。
 */
object AppTabBar {
    const val borderAlpha = 0.14f
    const val breatheLow = 0.55f
    const val labelHeight = 17f

    /** 选中态描边宽度 */
    const val strokeActive = 1.5f

    val iconSize = 26.dp

    /** 图标与标签之间的间隔 */
    val itemGap = 5.dp

    val paddingTop = 10.dp

    /** 标签文字间距 */
    const val labelSpacing = 2f

    /** 指示点尺寸 */
    val dotSize = 4.dp
}
