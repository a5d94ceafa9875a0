package com.dorbevia.liuyao.ui.followup

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import com.dorbevia.liuyao.theme.AppColor

/** FollowupScreen 的 Compose 单例 lambda 容器 */
internal object ComposableSingletonsFollowupScreenKt {
    val lambda_1866389876: @Composable BoxScope.() -> Unit = {}
    /**
     * The glyph is the opposite of the current mode: keyboard true draws Microphone, false draws
     * Keyboard.
     */
    val lambda_997638926: @Composable (keyboard: Boolean) -> Unit = { keyboard ->
        VoiceGlyph(if (keyboard) VoiceIcon.Microphone else VoiceIcon.Keyboard, AppColor.Moon2)
    }
}
