package com.dorbevia.liuyao.sys

/**
 * 复盘日历抽象。
 */
interface ReviewCalendar {
    /** 写入/更新 [key] 在 [at] 时刻的复盘事件。 */
    suspend fun put(key: String, at: Long): String
    /** 删除 [key] 对应的复盘事件。 */
    suspend fun remove(key: String)
}
