/*
 * Holds the latest daily quota snapshot as Compose state and turns it into the remaining-questions
 * label. refresh takes a new generation number, then either clears the snapshot or fetches and
 * decodes it on the IO dispatcher; only the newest call may write its result. label compares
 * resetAt with the current time on every call, so an expired snapshot falls back to the fixed text
 * without another request.
 */
package com.dorbevia.liuyao.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/// 每日提问额度摘要，供界面展示剩余次数文案。
/// snapshot 仅保存在内存 State 中，不落盘；每次展示前再校验一次是否已过 resetAt，过期即降级为默认免费提示。
class DailyQuotaStore(
    private val baseUrl: String = "https://service.example",
    /// 当前客户端标识，作为 X-Client-Id 请求头发送。
    private val identity: () -> String,
    /// 是否在线：离线时清空快照，不请求 /v1/quota。
    private val online: () -> Boolean,
    /// 是否允许查询：为 false 时同样清空快照，不发请求。
    private val allowed: () -> Boolean = { true },
) {
    /// snapshot 非 null 且尚未过期时返回"今日还可问 X / Y 次"，否则返回默认免费提示。
    fun label(nowMs: Long = System.currentTimeMillis()): String {
        // Local copy so the null check and both reads use one state value.
        val snapshot = snapshot
        return if (snapshot != null && snapshot.resetAtMs > nowMs) {
            "今日还可问 ${snapshot.remaining} / ${snapshot.limit} 次"
        } else {
            "每日免费 10 次 · 首解与追问共用"
        }
    }

    var snapshot: DailyQuotaSnapshot? by mutableStateOf(null)
        private set

    private var epoch = 0

    /// 在后台线程拉取 /v1/quota；离线或不允许查询时直接清空快照并返回。
    /// 4 秒短超时且不存盘；请求失败或结果已过期时清空快照，较早发起的刷新结果被丢弃。
    suspend fun refresh() {
        // Taken before the online check, so even a refresh that returns early makes any fetch
        // still in flight drop its result.
        val my = ++epoch
        if (!online() || !allowed()) { snapshot = null; return }
        val decoded = runCatching {
            withContext(Dispatchers.IO) {
                // 基于共享的 Backend.http 只收紧本路径超时；body 读取有界，并一并注入鉴权。
                val url = (baseUrl + "/v1/quota").toHttpUrl()
                val request = Request.Builder().url(url)
                    .header("X-Client-Id", identity()).header("Cache-Control", "no-cache")
                Backend.authorize(request, url)
                val client = Backend.http.newBuilder().callTimeout(4, TimeUnit.SECONDS).connectTimeout(4, TimeUnit.SECONDS).build()
                client.newCall(request.build()).execute().use { r ->
                    val bytes = r.body.source().readAtMost(4097)
                    require(r.code == 200 && bytes.size <= 4096)
                    DailyQuotaSnapshot.decode(bytes.toString(Charsets.UTF_8))
                }
            }
        }.getOrNull()                                       // 非 200/正文超长/坏JSON/畸形结构 → null
        // Example: refresh A takes epoch 1 and refresh B takes 2; when A finishes, 1 != 2, so A's
        // result is dropped.
        if (my != epoch) return
        snapshot = decoded?.takeIf { it.resetAtMs > System.currentTimeMillis() }
    }

    /// 表示当日额度或次数已用尽的拒绝码。
    companion object {
        val dailyCodes = setOf("daily_quota_exceeded", "daily_attempts_exceeded", "daily_budget_exceeded")
        /// 配额类拒绝码对应的固定提示文案；未知码返回 null。
        fun message(code: String): String? = when (code) {
            "daily_quota_exceeded" -> "今日免费提问已用完，首解与追问共用。北京时间零点更新，卦例仍可随时查看。"
            "daily_attempts_exceeded" -> "今日重试较多，在线解读已暂歇。失败未扣免费次数，请明天再来。"
            "daily_budget_exceeded" -> "今日解读服务额度已用完，请明天再来。卦例仍可查看。"
            else -> null
        }
    }
}
