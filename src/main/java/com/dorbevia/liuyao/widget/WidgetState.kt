package com.dorbevia.liuyao.widget

import kotlinx.serialization.Serializable

/**
 * 小组件全局配置。
 */
@Serializable
data class WidgetState(
    val tradNames: Boolean = true,
    val lunarTime: Boolean = true,
    val reminders: List<WidgetReminder> = emptyList()
)
