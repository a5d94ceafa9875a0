// Replaces the app's backend hosts (reading, api, service, suggestions and catalog .example, and the
// private beta host): one local server, on okhttp's mockwebserver3, for the seven endpoints the app
// calls. Every answer is computed from the request; the readings come from ReplacementReading.kt,
// the speech from ReplacementSpeech.kt, the voice input from ReplacementVoiceInput.kt.
// Start it alone: see README ("Replacement server").
package com.dorbevia.liuyao.stubs

import java.net.InetAddress
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockResponseBody
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect
import okio.BufferedSink

/** The replacement backend; [limit] is each client id's readings (first or follow-up) a Shanghai day. */
class ReplacementServer(private val limit: Int = 10, private val pauseMs: Long = 40) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    private class Day(var used: Int = 0, var pending: Int = 0, var last: JsonObject? = null)

    private val days = ConcurrentHashMap<String, Day>()
    private val suggestions = resource("question-suggestions.json")["items"]!!.jsonArray
    private val catalog = resource("clarification-catalog.json").toString()

    fun start(port: Int = 0): ReplacementServer = apply { server.start(InetAddress.getLoopbackAddress(), port) }

    /** The address the app's setting takes, e.g. http://127.0.0.1:8787 */
    val address: String get() = server.url("/").toString().trimEnd('/')

    override fun dispatch(request: RecordedRequest): MockResponse = try {
        val client = request.headers["X-Client-Id"].orEmpty()
        when (request.method + " " + request.url.encodedPath) {
            "POST /v1/reading" -> reading(client, body(request))
            "POST /v1/android/question-focus" -> ReplacementDialogue.focus(body(request))?.let { json(200, it) } ?: error(422, "question_blocked")
            "POST /v1/android/reply-speech" -> speech(body(request))
            "GET /v1/android/voice-input" -> MockResponse.Builder().webSocketUpgrade(ReplacementVoiceInput()).build()
            "GET /v1/quota" -> if (client.isEmpty()) error(401, "unauthorized") else json(200, quota(client))
            "GET /v1/question-suggestions" -> json(200, suggest(request))
            "GET /v1/clarification-catalog" -> MockResponse.Builder().addHeader("Content-Type", "application/json").body(catalog).build()
            else -> error(404, "not_found")
        }
    } catch (e: RuntimeException) { // a body or context without the fields it needs
        error(400, "reading_invalid")
    }

    private fun reading(client: String, body: JsonObject): MockResponse {
        if (client.isEmpty()) return error(401, "unauthorized")
        val context = body["context"] as? JsonObject ?: throw IllegalArgumentException()
        val lines = ReplacementReading.compose(context, body.text("retryNote"))
        val day = day(client)
        // A retry note asks again for the reading last written for this context: the two count once.
        val again = synchronized(day) {
            val retry = body.text("retryNote") != null && day.last == context
            if (!retry && day.used + day.pending >= limit) return error(429, "daily_quota_exceeded")
            day.pending++
            retry
        }
        // One line at a time, each flushed; the reading counts once the whole stream is written.
        val stream = object : MockResponseBody {
            override val contentLength = -1L
            override fun writeTo(sink: BufferedSink) {
                var written = false
                try {
                    for (line in lines) {
                        sink.writeUtf8(line).writeUtf8("\n").flush()
                        Thread.sleep(pauseMs)
                    }
                    written = true
                } finally {
                    synchronized(day) { day.pending--; if (written) { if (!again) day.used++; day.last = context } }
                }
            }
        }
        // With no length given, the body ends where the server closes the connection.
        return MockResponse.Builder().addHeader("Content-Type", "application/x-ndjson; charset=utf-8").addHeader("Connection", "close")
            .body(stream).onResponseEnd(SocketEffect.ShutdownConnection).build()
    }

    private fun speech(body: JsonObject): MockResponse {
        val text = body.text("text").orEmpty()
        require(text.isNotBlank() && text.length <= 2000)
        return MockResponse.Builder().addHeader("Content-Type", "audio/mpeg")
            .body(okio.Buffer().write(ReplacementSpeech.mp3(text))).build()
    }

    private fun quota(client: String): JsonObject {
        val day = day(client)
        val (used, pending) = synchronized(day) { day.used to day.pending }
        return buildJsonObject {
            put("limit", limit); put("used", used); put("pending", pending); put("remaining", limit - used - pending)
            put("resetAt", LocalDate.now(SHANGHAI).plusDays(1).atStartOfDay(SHANGHAI).toInstant().toString())
            put("timeZone", SHANGHAI.id)
        }
    }

    private fun day(client: String) = days.getOrPut(LocalDate.now(SHANGHAI).toString() + " " + client) { Day() }

    // Up to four items of the data file that are neither among the excluded ids nor the excluded texts.
    private fun suggest(request: RecordedRequest): JsonObject {
        val ids = request.url.queryParameter("exclude").orEmpty().split(",").map { it.trim() }.toSet()
        val texts = request.url.queryParameter("excludeText")?.takeIf { it.isNotBlank() }
            ?.let { Json.parseToJsonElement(it).jsonArray.map { t -> t.jsonPrimitive.content.trim() } }.orEmpty().toSet()
        val left = suggestions.filter { it.jsonObject.text("id") !in ids && it.jsonObject.text("text")?.trim() !in texts }
        return JsonObject(mapOf("items" to JsonArray(left.take(4))))
    }

    private fun body(request: RecordedRequest): JsonObject =
        runCatching { Json.parseToJsonElement(request.body?.utf8().orEmpty()).jsonObject }.getOrElse { throw IllegalArgumentException(it) }

    private fun json(code: Int, value: JsonElement) =
        MockResponse.Builder().code(code).addHeader("Content-Type", "application/json").body(value.toString()).build()

    private fun error(code: Int, reason: String) = json(code, buildJsonObject { put("error", buildJsonObject { put("code", reason) }) })

    private fun resource(name: String): JsonObject =
        Json.parseToJsonElement(javaClass.getResource("/$name")!!.readText()).jsonObject

    companion object {
        val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
    }
}

internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

/** Runs the server on 127.0.0.1 at the port given as the first argument (8787 when none). */
fun main(args: Array<String>) {
    val server = ReplacementServer().start(args.firstOrNull()?.toInt() ?: 8787)
    println("Replacement server at ${server.address} (setting: -Dliuyao.server=${server.address})")
    Thread.currentThread().join()
}
