/*
 * Holds app-wide Compose state for foreground, resume and window-focus flags, so composables that
 * read it recompose on change, plus composition locals that throw at first read if no AppModel or
 * AppServices is provided.
 */
@file:JvmName("AppLifecycleKt")

package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel

/**
 * App 前后台与 Compose window focus 状态。
 */
object AppLifecycle {
    var foreground by mutableStateOf(false)

    var resumed by mutableStateOf(false)
    /**
     * Starts true, so windowActive equals resumed until focused is set false.
     */
    var focused by mutableStateOf(true)

    /** Activity 处于 resumed 且窗口持有焦点时为真。 */
    val windowActive: Boolean get() = resumed && focused

    var foregroundEpoch by mutableStateOf(0)
}

val LocalModel: ProvidableCompositionLocal<AppModel> = staticCompositionLocalOf<AppModel> {
    error("AppModel 未提供")
}

val LocalServices: ProvidableCompositionLocal<AppServices> = staticCompositionLocalOf<AppServices> {
    error("AppServices 未提供")
}
