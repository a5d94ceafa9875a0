package com.dorbevia.liuyao.ui

import androidx.compose.runtime.Composable
import com.dorbevia.liuyao.model.Route

/// `RootView` 中用于渲染每层页面内容的无捕获 composable lambda 单例。
internal object ComposableSingletonsRootViewKt {
    @Suppress("ktlint:standard:property-naming")
    val `lambda-1`: @Composable (Route) -> Unit = { it: Route ->
        AppPage(route = it)
    }
}
