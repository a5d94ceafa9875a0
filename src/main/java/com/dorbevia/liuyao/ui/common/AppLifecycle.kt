package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App 前后台与 Compose window focus 状态。
 */
object AppLifecycle {
    /**
     * Starts false and stays false until something outside this object sets it.
     */
    var foreground by mutableStateOf(false)

    var resumed by mutableStateOf(false)
    /**
     * Starts true, so windowActive follows resumed alone until focus is reported.
     */
    var focused by mutableStateOf(true)

    /** Activity 处于 resumed 且窗口持有焦点时为真。 */
    val windowActive: Boolean get() = resumed && focused

    var foregroundEpoch by mutableStateOf(0)
}
