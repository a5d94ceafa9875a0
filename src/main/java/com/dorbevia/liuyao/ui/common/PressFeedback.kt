/*
 * Supplies a reduce-motion flag, off by default, and a remembered press contact that is cancelled
 * whenever its button is disabled or the window is inactive.
 */
package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf

internal const val MIN_FEEDBACK_MS = 100L

/** 全局开关，默认关闭。 */
val LocalButtonReduceMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/**
 * 按钮的按压状态。按钮不可用或窗口失去活动状态时，取消当前的按压。
 */
@Composable
fun rememberButtonContact(enabled: Boolean): ButtonContact {
    val scope = rememberCoroutineScope()
    val contact = remember { ButtonContact(scope) }
    val active = AppLifecycle.windowActive
    // Reruns when either key changes; it only cancels, so becoming enabled or active again leaves
    // the contact untouched.
    LaunchedEffect(enabled, active) {
        if (!enabled || !active) contact.cancel()
    }
    return contact
}
