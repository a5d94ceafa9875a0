/*
 * Layout numbers for the home-screen widget: overall sizes, the paper card, name text, hexagram
 * line glyphs, borders and surface. All values are bare Float constants with no unit attached.
 */
package com.dorbevia.liuyao.theme

/**
 * 桌面小挂件的版面与比例参数。
 */
object AppWidgetLayout {
    /**
     * wideWidth is twice smallWidth, and height equals smallWidth, so the small widget is 176
     * square and the wide one is 352 by 176.
     */
    const val wideWidth = 352f
    const val smallWidth = 176f
    const val height = 176f

    // ── 纸面 ──
    const val paperWidth = 92f
    const val paperHeight = 140f
    const val paperAngle = 180f
    const val paperNameSize = 28f
    const val paperNameSpacing = 4f

    const val nameSize = 30f          // 卦名字号
    const val nameSpacing = 3f        // 卦名字间距

    // ── 卦象符号 ──
    const val glyphWidth = 22f        // 爻线宽度
    const val glyphRowGap = 3f        // 爻线行距
    const val glyphGap = 4f           // 阴爻中间的断口
    const val glyphLine = 3f          // 爻线粗细
    const val glyphRadius = 1f        // 爻线圆角
    /** 详情文字行高倍数 */
    const val detailLineHeight = 1.4f

    const val borderWidth = 1f
    const val frameWidth = 0.5f
    const val borderOpacity = 0.35f
    const val buttonBorderOpacity = 0.4f
    const val buttonHeight = 30f

    const val surfaceAngle = 160f
}
