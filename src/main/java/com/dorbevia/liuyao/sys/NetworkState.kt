/*
 * Tracks whether the device is online as Compose-observable state. The constructor sets it from
 * the active network, then follows default-network callbacks. Each callback result is posted to
 * the main thread. There, the state is updated and the registered listeners are called only when
 * the value actually changes.
 */
package com.dorbevia.liuyao.sys

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 在线状态：启动时按当前默认网络取初值，之后跟随系统默认网络回调更新。
 */
class NetworkState(context: Context) {
    var online: Boolean by mutableStateOf(true)
        private set
    private val main = Handler(Looper.getMainLooper())
    private val manager: ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)
    private val listeners = mutableListOf<(Boolean) -> Unit>()

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            // Counts as online only when the network offers internet and is validated, so a
            // network with INTERNET but without VALIDATED posts false.
            post(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        }
        override fun onLost(network: Network) { post(false) }
        override fun onUnavailable() { post(false) }
    }

    init {
        online = initial()
        try {
            manager?.registerDefaultNetworkCallback(callback)
        } catch (_: Throwable) {}
    }

    private fun initial(): Boolean {
        val m = manager ?: return true  // 拿不到 ConnectivityManager 时保守放行
        return try {
            val active = m.activeNetwork ?: return false
            // The starting value checks only INTERNET. No active network gives false, while an
            // exception during the query gives true.
            m.getNetworkCapabilities(active)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        } catch (_: Throwable) {
            true
        }
    }

    fun onChange(listener: (Boolean) -> Unit) { listeners.add(listener) }

    /** 主线程落定，只在状态变化时更新并通知监听者。 */
    private fun post(value: Boolean): Boolean =
        main.post {
            if (online != value) {
                online = value
                // Iterating a copy lets a listener call onChange without modifying the list during
                // the loop.
                listeners.toList().forEach { it(value) }
            }
        }
}
