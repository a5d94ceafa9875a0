package com.dorbevia.liuyao.ui.followup

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.dorbevia.liuyao.net.CloudVoiceInput

/**
 * 语音会话退出清理：移除生命周期观察者并取消当前语音会话。
 */
class VoiceInputDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val voice: CloudVoiceInput
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Cancels on every dispose, whatever phase the voice session is in.
        voice.cancel()
    }
}
