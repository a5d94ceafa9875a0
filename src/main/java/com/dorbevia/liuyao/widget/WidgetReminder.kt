package com.dorbevia.liuyao.widget

import kotlinx.serialization.Serializable

/**
 * 单个小组件提醒槽位的完整数据。
 *
 * @param id 标识
 * @param name 显示名称
 * @param createdAt 创建时间戳
 * @param dueAt 到期时间戳
 * @param values 值列表
 */
@Serializable
data class WidgetReminder(
    val id: String,
    val name: String,
    val createdAt: Long,
    val dueAt: Long,
    val values: List<Int>
)
