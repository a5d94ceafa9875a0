/*
 * Lets a coroutine await a runtime permission request. request returns at once when every
 * permission is already granted. Otherwise it hands the list to the injected launcher and suspends
 * on a deferred until the launcher's callback completes it with the result.
 */
package com.dorbevia.liuyao.sys

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred

/** 运行时权限的可等待申请。 */
object PermissionBroker {
    /** 外部注入：给定权限列表 + 结果回调。 */
    var launcher: ((Array<String>, (Boolean) -> Unit) -> Unit)? = null

    /** 所有权限均已授权则立即返回 true；缺失则挂起等待启动器回调的结果，未注入启动器时返回 false。 */
    suspend fun request(context: Context, permissions: Array<String>): Boolean {
        if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }) return true
        val l = launcher ?: return false
        val deferred = CompletableDeferred<Boolean>()
        l(permissions) { deferred.complete(it) }
        return deferred.await()
    }
}
