package com.dorbevia.liuyao.model

import androidx.compose.ui.geometry.Offset

// 抛卦动画与结果视图之间的交接：起卦锚点 + 转盘启动时刻。
data class CastRevealHandoff(
    val center: Offset,       // 起卦锚点
    val dialStartedAt: Double // 转盘启动时刻
)
