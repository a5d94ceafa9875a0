@file:JvmName("ReadingSessionKt")

package com.dorbevia.liuyao.model

import android.util.Log
import com.dorbevia.liuyao.net.DailyQuotaStore
import com.dorbevia.liuyao.net.ReadingFailure

/**
 * Only ReadingFailure messages are logged; other errors log just their class name.
 */
fun logFailure(kind: String, e: Throwable) { Log.w("LiuyaoReading", "$kind failed: ${e.javaClass.simpleName} ${(e as? ReadingFailure)?.message.orEmpty()}") }
fun readingFailureMessage(error: Throwable, hasApproved: Boolean): String {
    val rejectedCode = (error as? ReadingFailure.Rejected)?.code
    // Quota-specific messages take precedence over the generic rejection texts.
    rejectedCode?.let { DailyQuotaStore.message(it) }?.let { return it }
    // Unknown codes and non-rejection errors give an empty message unless approved content exists.
    return when (rejectedCode) {
        "unauthorized" -> "测试服务访问配置已失效，请检查测试令牌。"
        "rate_limited" -> "解读请求较多，请一分钟后再试。"
        "question_blocked" -> "这一问，卦不答。请把问题放回自己的选择。"
        else -> if (hasApproved) "后续解读暂未完成。已显示的内容已通过审校，可以稍后重试获取完整解读。" else ""
    }
}
