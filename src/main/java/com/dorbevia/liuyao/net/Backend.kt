/*
 * Shared network setup: a lazily built OkHttp client, a bearer-token helper and an app-wide
 * coroutine scope. If BuildHooks.server() returns an address, the client's interceptor rewrites
 * each request's scheme, host and port to it.
 */
package com.dorbevia.liuyao.net

import java.util.concurrent.TimeUnit

import com.dorbevia.liuyao.BuildHooks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

object Backend {
    const val PUBLIC_BASE_URL: String = "https://catalog.example"
    private const val PRIVATE_HOST = "203.0.113.10"

    val token: String get() = "".trim()

    fun authorize(builder: Request.Builder, url: HttpUrl) {
        // A plain-HTTP URL or any other host returns early, so the public catalog gets no token
        // from this method.
        if (url.scheme != "https" || url.host != PRIVATE_HOST) return
        val value = token
        if (value.isNotEmpty()) builder.header("Authorization", "Bearer $value")
    }
    val http: OkHttpClient by lazy {
        // A read timeout of zero disables it, so long-lived streams are not cut off.
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            // With BuildHooks.server() set, every request (the WebSocket's too) goes to that address.
            .addInterceptor { chain ->
                val request = chain.request()
                // authorize ran on the original URL, so its header stays on the rerouted request.
                val to = BuildHooks.server()?.toHttpUrl() ?: return@addInterceptor chain.proceed(request)
                chain.proceed(request.newBuilder().url(request.url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()).build())
            }
            .build()
    }
}

val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
