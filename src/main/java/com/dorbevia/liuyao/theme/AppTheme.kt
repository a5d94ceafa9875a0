/*
 * Turns raw Float numbers into Compose units: text size via fs, a Dp that only grows with font
 * scale, and em line heights. For scaledAtLeast with base 20, a fontScale of 0.85 still gives
 * 20.dp, while 1.5 gives 30.dp.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

/**
 * 全局主题工具：字号、行距与按字号缩放的尺寸。
 */
object AppTheme {
    /**
     * 以当前 [Density] 计算字号。
     */
    @Composable
    fun fs(f: Float): TextUnit {
        // Reads density from composition and delegates to the two-argument fs, which multiplies by
        // fontScale and then converts Dp to sp. Under linear scaling with fontScale 1.3, fs(16f)
        // becomes 20.8.dp, which converts to 16.sp.
        val density = LocalDensity.current
        return fs(f, density)
    }

    /**
     * 在无 Compose 上下文时按给定 [Density] 计算字号。
     */
    fun fs(n: Float, density: Density): TextUnit = with(density) { (n * density.fontScale).dp.toSp() }

    /** 当前系统字号缩放倍数。 */
    @Composable
    fun fontScale(): Float = LocalDensity.current.fontScale

    /** 按字号缩放放大基准尺寸，但不小于基准值。 */
    fun scaledAtLeast(base: Float, fontScale: Float): Dp =
        (base * maxOf(1f, fontScale)).dp

    /** 按比例（em）表示的行距。 */
    fun lineHeight(ratio: Float): TextUnit = ratio.em
}
