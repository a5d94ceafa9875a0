/*
 * Sends JSON requests to a backend API over a shared HTTP client and reads back byte responses
 * with a size cap. focus builds the form fields and calls request, then passes the text to
 * decodeFocusGuide, which checks the reply's shape. speech uses the same request path to fetch
 * audio bytes. request runs the call on the IO dispatcher and turns HTTP failures into
 * ReadingFailure.Rejected.
 */
package com.dorbevia.liuyao.net

import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.parseJson
import com.dorbevia.liuyao.engine.text

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object DialogueService {
    private val client = Backend.http.newBuilder()
        .callTimeout(42, TimeUnit.SECONDS)
        .build()

    private suspend fun request(
        path: String, input: Map<String, String>, id: String,
        limit: Long, type: String
    ): ByteArray {
        // Each input value becomes a JSON string, so a map with the key question and the value hi
        // is sent as {"question":"hi"}.
        val body = JsonObject(input.mapValues { JsonPrimitive(it.value) }).toString()
        val request = Request.Builder()
            .url("https://api.example/v1/android/$path")
            .header("X-Client-Id", id)
            .header("Cache-Control", "no-store")
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        val call = client.newCall(request)
        // 提问请求把整段调用预算收窄到 16 秒。
        if (path == "question-focus")
            // This per-call timeout replaces the client's 42 second budget for this call only, so
            // it must be set before the call is awaited.
            call.timeout().timeout(16, TimeUnit.SECONDS)
        return withContext(Dispatchers.IO) {
            val response = call.await()
            response.use {
                if (!it.isSuccessful)
                    // A status of 422 maps to question_blocked, and any other failing status keeps
                    // its code, so 500 becomes http_500.
                    throw ReadingFailure.Rejected(
                        if (it.code == 422) "question_blocked" else "http_${it.code}"
                    )
                val source = it.body.source()
                // Media type parameters are dropped, so application/json; charset=utf-8 compares
                // as application/json.
                val actual = it.body.contentType()?.let { "${it.type}/${it.subtype}" }
                // request(limit + 1) is true only when more than limit bytes arrive, so a body of
                // exactly 4096 bytes for focus passes and 4097 fails.
                if (actual != type || source.request(limit + 1))
                    throw IOException("invalid response")
                source.readByteArray()
            }
        }
    }

    suspend fun focus(
        id: String, question: String,
        prompt: String = "", answer: String = ""
    ) = buildMap {
        put("question", question)
        // With an empty answer, the request asks for the dialogue format and sends no focus
        // fields.
        put("format", if (answer.isEmpty()) "dialogue" else "detail")
        if (answer.isNotEmpty()) { put("focusPrompt", prompt); put("focus", answer) }
    }.let {
        // An answer made only of spaces still sends the detail format, but it does not allow an
        // empty prompt here.
        decodeFocusGuide(
            request("question-focus", it, id, 4096, "application/json").decodeToString(),
            answer.isNotBlank()
        )
    }

    suspend fun speech(id: String, text: String) =
        request("reply-speech", mapOf("text" to text), id, 4194304, "audio/mpeg")
}

/**
 * Each failed require throws IllegalArgumentException, so the caller gets either a fully checked
 * guide or an exception.
 */
fun decodeFocusGuide(body: String, allowReady: Boolean): FocusGuide {
    val root = parseJson(body)
    val primitive = root.get("prompt") as? JsonPrimitive
    require(primitive != null && primitive.isString)
    val prompt = primitive.content
    val array = root.get("replies") as? JsonArray
    require(array != null && array.size <= 3)
    val replies = array.map { it.text }
    // Each reply must be non-blank and at most 48 characters long.
    require(replies.all { it.isNotBlank() && it.length <= 48 })
    // 只有带回答的请求允许返回空提示与空候选。
    require(
        prompt.length <= 80 &&
                (prompt.isNotBlank() || (allowReady && prompt.isEmpty() && replies.isEmpty()))
    )
    return FocusGuide(prompt, replies)
}
