/*
 * Holds Compose-observable state for one online reading of a saved record and runs the request.
 * start checks the record, marks it pending, then launches a coroutine on appScope that streams
 * approved content and stage changes into this state. On success it saves the reading as done. On
 * failure it sets the failure flags and message and raises the record's fail count. loading and
 * job are cleared in every case.
 */
package com.dorbevia.liuyao.model

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.net.DailyQuotaStore
import com.dorbevia.liuyao.net.ReadingClient
import com.dorbevia.liuyao.net.ReadingFailure
import com.dorbevia.liuyao.net.appScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class ReadingSession {
    var loading by mutableStateOf(false); internal set
    var failed by mutableStateOf(false); internal set
    var failureMessage by mutableStateOf(""); internal set
    var dailyLimited by mutableStateOf(false); internal set
    var approved by mutableStateOf<JsonElement>(JsonNull); internal set
    /**
     * Keeps earlier approved content across retries; start copies approved here only while it is
     * still null.
     */
    var snapshot by mutableStateOf<JsonElement>(JsonNull); private set
    var stage by mutableStateOf("connecting"); internal set
    var attempted = false; private set
    var job: Job? = null; private set

    fun start(model: AppModel, id: String, client: ReadingClient) {
        // Only one request at a time; the record must exist and have no reading yet.
        if (loading) return
        val record = model.records.firstOrNull { it.id == id } ?: return
        if (!isNull(record.reading)) return; attempted = true; dailyLimited = false
        if (model.settings.teenMode) { failureMessage = "未成年人模式保留本地起卦与文化阅读，在线解读已关闭。"; failed = true; return }
        // Done before approved is cleared, so already shown content still counts as approved when
        // a later failure message is chosen.
        if (isNull(snapshot)) snapshot = approved
        approved = JsonNull; stage = "connecting"; loading = true; failed = false; failureMessage = ""
        // If the pending status cannot be saved, no request is launched.
        try { model.update(record.copy(readingStatus = "pending")) } catch (_: Exception) { loading = false; failed = true; failureMessage = "卦例保存未完成，请重试。"; return }
        val context = record.context
        job = appScope.launch {
            try {
                client.request(context, { approved = it }, { stage = "reconnecting" }, { stage = it }).let { value ->
                    val current = model.records.firstOrNull { it.id == id }
                    if (current != null) model.update(current.copy(reading = value, readingStatus = "done"))
                }
            } catch (cancel: CancellationException) { throw cancel }
            catch (error: Throwable) {
                logFailure("reading", error)
                // True only when the rejection code is one of the daily quota codes.
                if (error is ReadingFailure.Rejected) dailyLimited = DailyQuotaStore.dailyCodes.contains(error.code)
                failed = true
                failureMessage = readingFailureMessage(error, !isNull(approved) || !isNull(snapshot))
                // A failure to save the count is ignored so it cannot hide the original error.
                model.records.firstOrNull { it.id == id }?.let { runCatching { model.update(it.copy(readingFailCount = it.readingFailCount + 1)) } }
            } finally { loading = false; job = null }
        }
    }

}

/**
 * The message is logged only for ReadingFailure; other errors log just their class name.
 */
fun logFailure(kind: String, e: Throwable) { Log.w("LiuyaoReading", "$kind failed: ${e.javaClass.simpleName} ${(e as? ReadingFailure)?.message.orEmpty()}") }
fun readingFailureMessage(error: Throwable, hasApproved: Boolean): String {
    val rejectedCode = (error as? ReadingFailure.Rejected)?.code
    // Quota-specific messages take precedence over the generic rejection texts.
    rejectedCode?.let { DailyQuotaStore.message(it) }?.let { return it }
    // For example, code "rate_limited" with no quota message gives the one-minute text, and a
    // non-rejected error with nothing approved gives an empty string.
    return when (rejectedCode) {
        "unauthorized" -> "测试服务访问配置已失效，请检查测试令牌。"
        "rate_limited" -> "解读请求较多，请一分钟后再试。"
        "question_blocked" -> "这一问，卦不答。请把问题放回自己的选择。"
        else -> if (hasApproved) "后续解读暂未完成。已显示的内容已通过审校，可以稍后重试获取完整解读。" else ""
    }
}
