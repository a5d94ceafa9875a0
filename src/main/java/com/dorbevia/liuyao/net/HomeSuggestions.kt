/*
 * Keeps suggestion state that Compose can observe and fills it from the service, passing in the
 * current items. An epoch counter lets disappear invalidate a load that is still running.
 */
package com.dorbevia.liuyao.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlinx.serialization.json.JsonElement

/**
 * 首页推荐提问的 UI 状态；拉取交给 [QuestionSuggestionService]。
 */
class HomeSuggestions(private val service: QuestionSuggestionService) {
    var items by mutableStateOf<List<JsonElement>>(emptyList()); private set
    var loading by mutableStateOf(false); private set
    var local by mutableStateOf(false); private set
    // 用于丢弃已过期的加载结果。
    private var epoch = 0

    suspend fun load() {
        // A second call while a load is running returns at once.
        if (loading) return
        loading = true
        val currentEpoch = ++epoch
        val batch = service.load(items)
        // If disappear ran during the suspended load, the epoch has moved on, so the stale batch
        // is dropped and loading was already reset.
        if (currentEpoch != epoch) return
        items = batch.items
        local = batch.local
        loading = false
    }

    fun disappear() { epoch += 1; loading = false }
}
