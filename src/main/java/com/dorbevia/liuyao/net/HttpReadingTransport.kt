/*
 * Posts a reading request as JSON and streams the NDJSON reply, handing each text prefix received
 * so far to a caller-supplied check. A client built for this call takes its connect and call
 * timeouts from the given budget. The body is read on the IO dispatcher into one growing buffer
 * capped at 256 KiB. For 200 replies, onText runs on Main at each newline. After the stream ends,
 * non-200 replies become Rejected failures, and the whole body is checked once more.
 */
package com.dorbevia.liuyao.net

import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.engine.parseJson
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class HttpReadingTransport(
    private val baseUrl: String = "https://reading.example",
    private val clientId: () -> String,
    private val connectTimeoutMs: Long = 10_000,
    private val base: OkHttpClient = Backend.http,
) : ReadingTransport {
    override suspend fun run(body: String, timeoutMs: Long, onText: (String) -> Boolean): String {
        // The connect timeout never exceeds the whole-call budget: with the default 10000 and a
        // timeoutMs of 4000, both limits are 4000 ms.
        val client = base.newBuilder()
            .connectTimeout(min(connectTimeoutMs, timeoutMs), TimeUnit.MILLISECONDS)
            .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()
        val url = "$baseUrl/v1/reading".toHttpUrl()
        // The server timeout header never goes below 1, so a 1500 ms budget sends 1 rather than
        // -500.
        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("X-Client-Id", clientId())
            .header("Content-Type", "application/json")
            .header("Accept", "application/x-ndjson")
            .header("X-Reading-Progress", "stages-v1")
            .header("X-Reading-Followup", "sections-v1")
            // Ask the backend to finish two seconds before the local call timeout.
            .header("X-Reading-Timeout-Ms", max(1L, timeoutMs - 2_000L).toString())
            .header("Cache-Control", "no-cache")
            .apply { Backend.authorize(this, url) }
            .build()
        // The use block closes the response on every exit, including failures thrown while
        // reading.
        return client.newCall(request).await().use { response ->
            val code = response.code
            val source = response.body.source()
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            withContext(Dispatchers.IO) {
                while (true) {
                    // A read that fails after the job was cancelled is reported
                    // as cancellation rather than as an I/O failure.
                    coroutineContext.ensureActive()
                    val n = try {
                        source.read(buffer)
                    } catch (e: IOException) {
                        if (!coroutineContext.isActiveSafe()) throw CancellationException()
                        throw e
                    }
                    if (n == -1) break
                    // The cap is checked on each byte, so a 262145-byte reply fails on its last
                    // byte, even in the middle of a line.
                    for (i in 0 until n) {
                        out.write(buffer[i].toInt())
                        if (out.size() > MAX_BYTES) throw ReadingFailure.Oversized
                        // Bodies of non-200 replies are only collected and are never passed to
                        // onText.
                        if (buffer[i] == NEWLINE && code == 200) {
                            // A UTF-8 scalar can arrive split across socket
                            // reads, so the text is only decoded at line ends.
                            val line = out.toByteArray().decodeUtf8()
                                ?: throw ReadingFailure.Invalid
                            // Publish the text received so far from Main and
                            // fail when the parser rejects it.
                            val accepted = withContext(Dispatchers.Main.immediate) { onText(line) }
                            if (!accepted) throw ReadingFailure.InvalidStream
                        }
                    }
                }
            }
            // The whole body is decoded again because a trailing fragment without a newline has
            // not yet been decoded or checked.
            val whole = out.toByteArray().decodeUtf8() ?: throw ReadingFailure.Invalid
            if (code != 200) {
                // If the body has no parsable error.code, the value falls outside KNOWN_CODES, so
                // the failure reports the status, such as "HTTP 503".
                val server = runCatching {
                    getText(get(get(parseJson(whole), "error"), "code"))
                }.getOrDefault("")
                throw ReadingFailure.Rejected(if (server in KNOWN_CODES) server else "HTTP $code")
            }
            // The complete body goes through the parser once more before it is accepted.
            if (!onText(whole)) throw ReadingFailure.InvalidStream
            whole
        }
    }

    private companion object {
        /**
         * Splitting on this byte cannot cut a UTF-8 character, because multibyte UTF-8 sequences
         * use only bytes of 0x80 and above.
         */
        const val NEWLINE = 10.toByte()
        const val MAX_BYTES = 256 * 1024

        val KNOWN_CODES = setOf(
            "reading_banned", "reading_invalid", "question_blocked", "rate_limited",
            "unauthorized", "daily_quota_exceeded", "daily_attempts_exceeded",
            "daily_budget_exceeded",
        )
    }
}
