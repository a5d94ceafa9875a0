/*
 * Holds the suggestion items. local is true when they came from the local fallback.
 */
package com.dorbevia.liuyao.net

import kotlinx.serialization.json.JsonElement

data class SuggestionBatch(
    val items: List<JsonElement>,
    val local: Boolean
)
