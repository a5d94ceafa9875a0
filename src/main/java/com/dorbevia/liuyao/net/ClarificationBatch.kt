/*
 * Holds a parsed catalog and whether it came from the fallback cache.
 */
package com.dorbevia.liuyao.net

import kotlinx.serialization.json.JsonElement

data class ClarificationBatch(val catalog: JsonElement, val cached: Boolean)
