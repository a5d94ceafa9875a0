package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.Dp

/**
 * 渲染开关与缩放：亮暗两套取值，各自生效。
 */
object AppDecor {
    /** 水印：亮不画，暗画 */
    val watermark: Float get() = if (AppColor.isLight) 0f else 1f

    /**
     * 光斑尺寸倍率：亮缩半，暗原大。
     */
    val glowScale: Float get() = if (AppColor.isLight) 0.5f else 1f

    /**
     * 轨道线宽倍率：亮 = 0.25，暗 = 1。
     */
    val trackScale: Float get() = if (AppColor.isLight) 0.25f else 1f

    /**
     * 轨道线宽上限：亮 = 1，暗 = 99。
     */
    val trackCap: Float get() = if (AppColor.isLight) 1f else 99f

    /** 栏与分线的间距：亮 = 0，暗 = 8 */
    val barRuleGap: Float get() = if (AppColor.isLight) 0f else 8f

    /**
     * 图标对齐倍率：亮 = 1，暗 = 0（居中）。由 [iconShift] 读取。
     */
    val iconAlign: Float get() = if (AppColor.isLight) 1f else 0f

    /**
     * 把 [value] 按轨道缩放倍率 [trackScale] 收窄、再封到最大 [trackCap]。
     */
    fun track(value: Float): Float = (value * trackScale).coerceAtMost(trackCap)

    /**
     * 磁贴型图标的偏移 = (box − glyph) × [iconAlign] / 2。亮 = 1、暗 = 0 居中。
     * @param box 图标所在盒的尺寸（dp） @param glyph 字形尺寸（dp）
     */
    fun iconShift(box: Dp, glyph: Dp): Dp = (box - glyph) * (iconAlign / 2f)

    /**
     * 玻璃类组件的背景模糊半径。
     */
    val glassBlur: Float get() = 24f
}
