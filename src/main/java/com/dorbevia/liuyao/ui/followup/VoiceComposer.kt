package com.dorbevia.liuyao.ui.followup

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp

import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppHaptics

/** 按住说话手势：短按只给提示；按住超过 180ms 开始录音，松手发送，上滑越过阈值则切换为取消。 */
private suspend fun AwaitPointerEventScope.voiceKeyGesture(
    voice: CloudVoiceInput,
    services: AppServices,
    onDiscard: (Boolean) -> Unit,
    contact: MutableState<Boolean>,
    begin: State<() -> Unit>,
) {
    // Let finally cancel a recording that started but never reached a normal release.
    var pressed = false
    var released = false
    try {
        val down = awaitFirstDown()
        down.consume()
        contact.value = true
        // Null: 180ms passed still held; false: press cancelled, so no hint.
        val quick = withTimeoutOrNull(180) { waitForUpOrCancellation() != null }
        if (quick != null) {
            // 180ms 内抬起：不开始录音，仅提示按住说话。
            if (quick) voice.message = "按住说话，松开发送"
            return
        }
        begin.value()
        pressed = true
        // 以最初按下点为基准：上滑超过 48dp 切换为取消意图，回落则切回；
        // 手指抬起即结束录音，出现多指按下或指针丢失则放弃本次录音。
        var discarding = false
        while (true) {
            val event = awaitPointerEvent()
            // Losing the original pointer exits without release, so finally cancels.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed || event.changes.count { it.pressed } > 1) break
            // Y grows downward: pressed at 500px, now 300px, density 3: 200 > 144, so discard.
            val discard = down.position.y - change.position.y > 48.dp.toPx()
            if (discard != discarding && voice.phase == CloudVoiceInput.Phase.Recording) {
                services.feedback.haptic.play(AppHaptics.swipeThreshold)
                onDiscard(discard)
                discarding = discard
            }
            if (!change.pressed) {
                change.consume()
                voice.release(discarding)
                released = true
                break
            }
            change.consume()
        }
    } finally {
        if (pressed && !released && voice.phase == CloudVoiceInput.Phase.Recording) voice.cancel()
        contact.value = false
        // Runs on every exit, so discard state resets even after a quick tap.
        onDiscard(false)
    }
}
