package com.dorbevia.liuyao.ui.followup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dorbevia.liuyao.ui.LocalRouteOnTop
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices

/**
 * 为指定回复 id 创建并记住朗读控制器；离开前台（ON_PAUSE）、路由不在顶层或退出组合时停止朗读。
 */
@Composable
fun rememberReplyNarration(id: String): ReplyNarration {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Keyed on id, so a new id gets a fresh controller; clientId() is passed in as a function
    // rather than called here.
    val narration = remember(id) { ReplyNarration(scope) { services.clientId() } }

    // 生命周期进入 ON_PAUSE 时停止朗读；效果销毁时移除观察者并停止。
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val routeOnTop = LocalRouteOnTop.current
    // A change of owner, route state or controller disposes the previous effect first, so the old
    // controller is stopped before the new one is observed.
    androidx.compose.runtime.DisposableEffect(owner, routeOnTop, narration) {
        val obs = androidx.lifecycle.LifecycleEventObserver { _, e ->
            if (e == androidx.lifecycle.Lifecycle.Event.ON_PAUSE) narration.stop()
        }
        // 当前路由不在顶层时立即停止朗读
        if (!routeOnTop) narration.stop()
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs); narration.stop() }
    }
    return narration
}

/**
 * 返回一个接收 proceed 的函数：总授权未同意或处于青少年模式时不做任何事；
 * 已同意 AI 人声朗读（replySpeechConsent）时直接调用 proceed；
 * 否则弹出「使用 AI 人声朗读？」面板，同意后记录 replySpeechConsent=true 并调用 proceed。
 */
@Composable
fun speechPermission(): (proceed: () -> Unit) -> Unit {
    val services = LocalServices.current
    val model = LocalModel.current
    // Keyed on services and model, so callers get the same function across recompositions.
    return remember(services, model) {
        { proceed: () -> Unit ->
            // 未授权或青少年模式时不弹面板、不调用 proceed
            if (services.consent.granted && !model.settings.teenMode) {
                // Consent is stored only on confirm; dismissing leaves it false, so the panel
                // shows again on the next request.
                if (services.prefs.getBoolean("replySpeechConsent", false)) proceed()
                else model.showPanel(com.dorbevia.liuyao.model.Panel(
                    title = "使用 AI 人声朗读？",
                    body = "要朗读的回复文字会发送到云端合成为声音，不保存。",
                    confirmLabel = "同意使用", dismissLabel = "暂不开启",
                    onConfirm = { services.prefs.edit().putBoolean("replySpeechConsent", true).apply(); proceed() },
                ))
            }
        }
    }
}
