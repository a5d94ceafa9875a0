/*
 * Loads a batch of question suggestions, preferring a remote catalog and falling back to a local
 * one. When both online() and allowed() hold, it builds a query that excludes the previous items'
 * ids and texts, fetches it through the transport and has the engine parse the response. Any
 * failure other than cancellation drops through to the engine's local batch, which is chosen by a
 * rotating cursor. SuggestionBatch.local tells the caller which path produced the items.
 */
package com.dorbevia.liuyao.net

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.encode
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.engine.getText

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

class QuestionSuggestionService(
    private val engine: HarmonyEngine,
    private val online: () -> Boolean,
    private val allowed: () -> Boolean,
    private val transport: PublicCatalogTransport = HttpPublicCatalogTransport(),
    private val baseUrl: String = "https://suggestions.example"
) {
    /**
     * This position in the local batch is advanced only by the fallback path, by 2 modulo 24. It
     * steps 0, 2, …, 22 and then wraps back to 0.
     */
    private var cursor = 0

    suspend fun load(
        previous: List<JsonElement> = emptyList()
    ): SuggestionBatch {
        if (online() && allowed()) {
            try {
                val ids = previous.joinToString(",") { get(it, "id").getText() }
                val previousText = encode(JsonArray(previous.map { get(it, "text") }))
                val url = "$baseUrl/v1/question-suggestions?labels=short-v1&exclude=${encode(ids)}&excludeText=${encode(previousText)}"
                val source = transport.run(url, 8192)
                val items = engine.call(
                    "engine/questionsuggestions",
                    "parseQuestionSuggestions",
                    listOf(source, JsonArray(previous))
                ).getList()
                return SuggestionBatch(items, false)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Any other failure falls back to the local batch below.
            }
        }
        val items = engine.required(
            "engine/questionsuggestions",
            "localQuestionBatch",
            listOf(JsonArray(previous), cursor)
        ).getList()
        cursor = (cursor + 2) % 24
        return SuggestionBatch(items, true)
    }

    /**
     * Turns URLEncoder's form encoding into percent-encoding. Spaces become %20 and !*'()~ stay
     * literal. For example, "a b!" becomes "a+b%21" and then "a%20b!".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        .replace("+", "%20")
        .replace("%21", "!")
        .replace("%2A", "*")
        .replace("%27", "'")
        .replace("%28", "(")
        .replace("%29", ")")
        .replace("%7E", "~")
}
