package com.dorbevia.liuyao

import android.content.Intent

import androidx.compose.runtime.Composable

import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.LaunchOptions

// 构建期钩子：默认实现返回缺省启动参数、不带叠层。
object BuildHooks {
    // 默认启动参数。
    fun launchOptions(intent: Intent?): LaunchOptions = LaunchOptions()

    // 替代服务地址（系统属性 liuyao.server，如 http://127.0.0.1:8787）；缺省为空，请求走正式地址。
    fun server(): String? = System.getProperty("liuyao.server")?.takeIf { it.isNotBlank() }

    // 全局叠层；默认无。
    fun overlay(model: AppModel): ((@Composable () -> Unit))? = null
}
