package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.Dp

/// 卦象尺寸 `HexagramSizeSpec`：整体宽度、爻线粗细、阴爻中间空隙与爻行间距。
data class HexagramSizeSpec(
    val width: Dp,
    val line: Dp,
    val gap: Dp,
    val rowGap: Dp,
)
