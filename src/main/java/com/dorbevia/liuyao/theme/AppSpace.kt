/*
 * Fixed spacing scale in Dp, stepping 4, 8, 12, 16, 24, 32, 48, plus named page, card and bar
 * insets.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

/**
 * 间距档位。各处边距/间距使用此档，不用魔法数字。
 */
object AppSpace {
    val s4 = 4.dp
    val s8 = 8.dp
    val s12 = 12.dp
    val s16 = 16.dp
    val s24 = 24.dp
    val s32 = 32.dp
    val s48 = 48.dp

    /** 左右页边距。 */
    val pageGutter = 24.dp
    /**
     * cardPadding (18) and topSafe (58) fall outside the step scale above.
     */
    val cardPadding = 18.dp
    val topSafe = 58.dp
    /** 底部标签栏高度。 */
    val tabBarHeight = 68.dp
}
