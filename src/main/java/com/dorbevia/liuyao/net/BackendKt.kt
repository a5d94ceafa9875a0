@file:JvmName("BackendKt")

package com.dorbevia.liuyao.net

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob keeps one failed child from cancelling its siblings.
 */
val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
