package com.dorbevia.liuyao.ui

import androidx.compose.runtime.staticCompositionLocalOf

/// 当前页是否处于栈顶。
val LocalRouteOnTop = staticCompositionLocalOf { true }
