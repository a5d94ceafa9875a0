/*
 * Fetches and parses the clarification catalog, keeping the last parse as a fallback keyed by base
 * URL and token. Any failure except cancellation returns that cache flagged cached, or rethrows
 * when the key has none.
 */
package com.dorbevia.liuyao.net

import com.dorbevia.liuyao.engine.HarmonyEngine

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement

class ClarificationService(
    private val engine: HarmonyEngine, private val online: () -> Boolean,
    private val allowed: () -> Boolean,
    private val transport: PublicCatalogTransport = HttpPublicCatalogTransport(),
    private val baseUrl: () -> String = { Backend.PUBLIC_BASE_URL },
    private val access: () -> String = { Backend.token }) {
    private var cache: JsonElement? = null
    private var cacheKey = ""

    suspend fun load(): ClarificationBatch {
        val base = baseUrl().trim('/')
        val tenant = access()
        val scope = "$base\n$tenant"
        if (scope != cacheKey) {
            cache = null
            cacheKey = scope
        }
        return try {
            if (!online() || !allowed()) throw ReadingFailure.Offline
            val raw = transport.run("$base/v1/clarification-catalog", 24_000)
            val parsed = engine.call("engine/clarification", "parseClarificationCatalog", listOf(raw))
            // Another load may have changed cacheKey while this one was suspended; the check stops
            // its result filling the new scope's cache.
            if (cacheKey == scope) cache = parsed
            ClarificationBatch(parsed, false)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val cached = cache.takeIf { cacheKey == scope } ?: throw error
            ClarificationBatch(cached, true)
        }
    }
}
