/*
 * Fetches a JSON document over HTTP and returns its text, reporting failures as ReadingFailure.
 * run delegates to fetch and maps both kinds of timeout to TimedOut. fetch limits the exchange to
 * four seconds, accepts only status 200, caps the body size while reading, and decodes the body
 * strictly as UTF-8.
 */
package com.dorbevia.liuyao.net

import java.io.InterruptedIOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okio.Buffer

class HttpPublicCatalogTransport : PublicCatalogTransport {

    /**
     * Coroutine deadlines and OkHttp I/O timeouts both become TimedOut, so callers see one failure
     * for either.
     */
    override suspend fun run(url: String, maxBytes: Int): String {
        return try {
            fetch(url, maxBytes)
        } catch (e: TimeoutCancellationException) {
            throw ReadingFailure.TimedOut
        } catch (e: InterruptedIOException) {
            throw ReadingFailure.TimedOut
        }
    }

    private suspend fun fetch(url: String, maxBytes: Int): String =
        withTimeout(4_000) {
            withContext(Dispatchers.IO) {
                val httpUrl = url.toHttpUrl()
                val request = Request.Builder().url(httpUrl)
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                Backend.authorize(request, httpUrl)
                val client = Backend.http.newBuilder()
                    .callTimeout(4, TimeUnit.SECONDS)
                    .connectTimeout(4, TimeUnit.SECONDS)
                    .build()
                val call = client.newCall(request.build())
                call.await().use { response ->
                    if (response.code != 200) {
                        throw ReadingFailure.Rejected("HTTP ${response.code}")
                    }
                    val source = response.body.source()
                    val buffer = Buffer()
                    // Size is checked after each read of up to 8192 bytes, so exactly maxBytes
                    // passes and one more byte fails, possibly after buffering up to 8192 extra
                    // bytes.
                    while (source.read(buffer, 8192L) != -1L) {
                        if (buffer.size > maxBytes) throw ReadingFailure.Oversized
                    }
                    val bytes = buffer.readByteArray()
                    try {
                        // A fresh decoder reports malformed input instead of replacing it, so bad
                        // bytes become Invalid rather than garbled text.
                        val decoder = Charsets.UTF_8.newDecoder()
                        decoder.decode(ByteBuffer.wrap(bytes)).toString()
                    } catch (e: Exception) {
                        throw ReadingFailure.Invalid
                    }
                }
            }
        }
}
