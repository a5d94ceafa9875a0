/*
 * Builds one process-wide set of services from the application context and hands it out through
 * get, which must run on the main thread and creates the instance on the first call. The
 * preferences feed the consent state and the quota client id. Network and consent state are passed
 * as lambdas, so the quota, reading, suggestion and clarification services read current values.
 * Quota is refreshed after each reading request and whenever the network comes back online, but
 * only once consent is granted.
 */
package com.dorbevia.liuyao

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.net.ClarificationService
import com.dorbevia.liuyao.net.DailyQuotaStore
import com.dorbevia.liuyao.net.HttpReadingTransport
import com.dorbevia.liuyao.net.QuestionSuggestionService
import com.dorbevia.liuyao.net.QuotaIdentity
import com.dorbevia.liuyao.net.ReadingClient
import com.dorbevia.liuyao.net.appScope
import com.dorbevia.liuyao.sys.FeedbackService
import com.dorbevia.liuyao.sys.NetworkState

import java.io.File

import kotlinx.coroutines.launch

// 进程级依赖容器 —— App 的控制根。持有 App 级服务。
@SuppressLint("StaticFieldLeak")
class AppServices private constructor(context: Context) {

    /**
     * Only the application context is kept, so the process-wide instance holds no activity.
     */
    val app: Context = context.applicationContext

    // --- 设置持久化（SharedPreferences） ---
    val prefs: SharedPreferences = app.getSharedPreferences("liuyao", Context.MODE_PRIVATE)

    val consent = Consent(prefs)

    // --- 本地引擎 ---
    val engine = HarmonyEngine.shared(app)

    // --- 网络态观察 ---
    val network = NetworkState(app)

    // --- 起卦记录 JSON 持久化（filesDir/casts.json） ---
    val store = RecordStore(File(app.filesDir, "casts.json"))

    fun clientId(): String = QuotaIdentity.value(prefs)
    /**
     * Both checks are lambdas, so each service reads network and consent state at call time and
     * not a value fixed at construction.
     */
    private val online: () -> Boolean = { network.online }
    private val allowed: () -> Boolean = { consent.granted }

    // --- 额度存储 ---
    val quota = DailyQuotaStore(identity = ::clientId, online = online, allowed = allowed)

    // --- AI 服务 ---
    val readingClient = ReadingClient(
        engine = engine,
        transport = HttpReadingTransport(clientId = ::clientId),
        online = { online() && allowed() },
        afterRequest = { refreshQuota() },
    )
    val suggestions = QuestionSuggestionService(engine, online = online, allowed = allowed)
    val feedback = FeedbackService(app, engine)
    val clarification = ClarificationService(engine, online = online, allowed = allowed)

    init {
        // 联网恢复时拉额度（未同意时由 refreshQuota 自行跳过）
        network.onChange { online ->
            if (online) refreshQuota()
        }
    }

    // 拉额度（fire-and-forget）—— 仅在已同意时执行
    fun refreshQuota() {
        // The consent check sits here, so both the reconnect callback and the reading client's
        // after-request hook skip the fetch until consent is given.
        if (consent.granted) {
            appScope.launch { quota.refresh() }
        }
    }

    companion object {
        @Volatile var instance: AppServices? = null; private set

        fun get(context: Context): AppServices {
            check(Looper.myLooper() == Looper.getMainLooper()) {
                "AppServices 只能在主线程使用"
            }
            // There is no lock here; the main-thread check above is what stops two instances from
            // being built.
            return instance ?: AppServices(context).also { instance = it }
        }
    }
}
