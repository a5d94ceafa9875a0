/*
 * Holds Compose-observable state for one follow-up question on a saved cast record and runs its
 * request. ask checks the input, the teen-mode setting and the per-record limit, then builds the
 * request body. It then launches a coroutine on appScope. The coroutine streams stage and approved
 * content into state and saves the readings through the model. On failure it turns the rejection
 * code into a message and may set a retry time.
 */
package com.dorbevia.liuyao.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.net.DailyQuotaStore
import com.dorbevia.liuyao.net.ReadingClient
import com.dorbevia.liuyao.net.ReadingFailure
import com.dorbevia.liuyao.net.appScope
import com.dorbevia.liuyao.theme.AppRule
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

class FollowupSession {
    var approved by mutableStateOf<JsonElement>(JsonNull)
        private set
    var pendingQuestion by mutableStateOf("")
        private set
    var error by mutableStateOf("")
    var busy by mutableStateOf(false)
        private set
    var retryAfterMs by mutableLongStateOf(0L)
        private set
    var stage by mutableStateOf("connecting")
        private set
    var expandedId by mutableStateOf("")
    var job: Job? = null
        private set

    fun refreshRetry(now: Long = System.currentTimeMillis()) {
        // A retryAfterMs of 0 means no wait is pending. Once the clock reaches the stored time,
        // clearing it lets ask send again.
        if (retryAfterMs != 0L && now >= retryAfterMs) {
            retryAfterMs = 0
            error = "现在可以重新发送这条追问。"
        }
    }

    fun ask(
        model: AppModel,
        id: String,
        client: ReadingClient,
        utterance: String? = null,
        onSent: () -> Unit = {},
    ) {
        refreshRetry()
        val question = (utterance ?: model.followupDraft).sourceTrimmed
        // ask returns without any message if a wait is still pending after refreshRetry, a request
        // is in flight, or the question is blank.
        if (retryAfterMs != 0L || busy || question.isEmpty()) return
        if (model.settings.teenMode) {
            error = "未成年人模式已关闭在线追问。"
            return
        }
        val source = model.records.firstOrNull { it.id == id } ?: return
        // At most three follow-ups per record.
        if (source.followups.size >= AppRule.followupsPerCast) return
        // Turns are 1-based, so a record that already has two follow-ups gets turn 3.
        val turn = source.followups.size + 1
        // Read before launching, so clearFollowupDraft receives the identity that was current when
        // the question was sent.
        val generation = model.sessionIdentity
        val body = try {
            model.followupContext(id, question)
        } catch (cause: Exception) {
            error = cause.message.orEmpty()
            return
        }
        val sameQuestion = pendingQuestion == question
        // Resending the same pending question keeps approved content from the earlier attempt. A
        // different question discards it.
        if (!sameQuestion) approved = JsonNull
        busy = true
        stage = "connecting"
        error = ""
        pendingQuestion = question
        onSent()
        job = appScope.launch {
            try {
                val readings = client.request(
                    body,
                    onApproved = { approved = it },
                    onRestart = { stage = "reconnecting" },
                    onProgress = { stage = it },
                )
                try {
                    expandedId = model.addFollowup(id, turn, question, readings).id
                    // The draft is cleared when the question came from it, or when an explicit
                    // utterance matches the current draft text.
                    if (utterance == null || model.followupDraft.sourceTrimmed == question) {
                        model.clearFollowupDraft(generation)
                    }
                    approved = JsonNull
                    pendingQuestion = ""
                } catch (_: Exception) {
                    error = "追问保存未完成，请稍后重试。"
                }
            } catch (cause: CancellationException) {
                // Rethrown so that cancellation is not logged or reported as a failed follow-up.
                throw cause
            } catch (cause: Throwable) {
                logFailure("followup", cause)
                val rejection = cause as? ReadingFailure.Rejected
                val code = rejection?.code
                if (code in DailyQuotaStore.dailyCodes) {
                    val tz = ZoneId.of("Asia/Shanghai")
                    // Daily-quota codes block resending until the next midnight in Asia/Shanghai.
                    // For example, a failure at 15:00 sets retryAfterMs to 00:00 of the following
                    // day there.
                    retryAfterMs = LocalDate.now(tz).plusDays(1)
                        .atStartOfDay(tz).toInstant().toEpochMilli()
                }
                error = when {
                    code == "question_blocked" -> "这一问，卦不答。请把问题放回自己的选择，本次不计次数。"
                    code != null && DailyQuotaStore.message(code) != null ->
                        DailyQuotaStore.message(code) + "本次未扣次数。"
                    code == "rate_limited" -> "请求较多，请一分钟后再试。本次不计次数。"
                    // With no matching code, the message depends on whether any approved content
                    // arrived before the failure.
                    approved.isNull -> "解卦人暂时没接上，本次不计入三问。"
                    else -> "后文暂未完成，已核对的内容保留在这里。本次不计入三问，可以重试。"
                }
            } finally {
                // Runs after success, failure and cancellation alike, so busy and job are always
                // reset.
                busy = false
                job = null
            }
        }
    }

}
