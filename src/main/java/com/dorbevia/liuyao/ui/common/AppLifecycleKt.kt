@file:JvmName("AppLifecycleKt")

package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel

/**
 * Reading with no provider above throws. Being static, providing a new value recomposes the whole
 * subtree.
 */
val LocalModel: ProvidableCompositionLocal<AppModel> = staticCompositionLocalOf<AppModel> {
    error("AppModel 未提供")
}

val LocalServices: ProvidableCompositionLocal<AppServices> = staticCompositionLocalOf<AppServices> {
    error("AppServices 未提供")
}
