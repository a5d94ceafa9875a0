/*
 * Checks ReadingClient's retry rule against a MockWebServer that streams newline-delimited JSON
 * events. A failure before any section has been published is retried once, and the restart
 * callback counts the retry. A question_blocked error, or a failure after a section was published,
 * ends in ReadingFailure.Rejected without a retry. Requests run on the main looper, which the
 * helper pumps until the call completes.
 */
package com.dorbevia.liuyao.net

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonElement
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReadingClientTest {
    private val engine = HarmonyEngine.load(ApplicationProvider.getApplicationContext<Context>())
    private val server = MockWebServer().apply { start() }
    /**
     * The transport gets the server root with "/v" stripped; the last argument always answers
     * true.
     */
    private val client = ReadingClient(engine, HttpReadingTransport(server.url("/v").toString().removeSuffix("/v"), { "client" }), { true })
    /**
     * A fixed context built by the engine from one question and six line values; each request in
     * this test sends it.
     */
    private val context = engine.makeContext("这份工作要不要换？", "", listOf(7, 8, 9, 6, 7, 8), System.currentTimeMillis(), "coins_tap", false)
    private val published = mutableListOf<JsonElement>()
    private var restarts = 0

    @After fun close() { server.close(); engine.close() }

    private fun reply(vararg lines: String) =
        MockResponse(200, headersOf("Content-Type", "application/x-ndjson"), lines.joinToString("") { "$it\n" })

    /** Runs the request on the main thread, where the engine lives, as the app's AppScope does. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun request(): JsonElement {
        // Main.immediate runs on Robolectric's main looper. The loop idles that looper and sleeps
        // 5 ms per pass until the server's reply has been handled.
        val call = CoroutineScope(Dispatchers.Main.immediate).async { client.request(context, { published += it }, { restarts++ }) }
        while (!call.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        // getCompleted rethrows the call's failure, which rejected() catches as
        // ReadingFailure.Rejected.
        return call.getCompleted()
    }

    private fun rejected(code: String) =
        try { request(); fail("expected $code") } catch (e: ReadingFailure.Rejected) { assertEquals(code, e.code) }

    @Test fun retriesOnceBeforeAnythingIsPublishedAndNotAfter() {
        val section = """{"type":"section","key":"remind","paragraphs":[{"text":"先看清自己要什么，再定去留。","refs":["卦辞"]}]}"""
        val end = """{"type":"end","headline":"守正"}"""
        server.enqueue(reply("""{"type":"stage","stage":"reading"}""", """{"type":"error","code":"reading_invalid"}"""))
        server.enqueue(reply(section, end))
        assertEquals("先看清自己要什么，再定去留。", request()["sections"][0]["paragraphs"][0]["text"].text)
        // The first reply errors after only a stage event, so a second request is made and
        // succeeds.
        assertEquals(2, server.requestCount)
        assertEquals(1, restarts)

        server.enqueue(reply("""{"type":"error","code":"question_blocked"}"""))
        server.enqueue(reply(section, """{"type":"error","code":"reading_invalid"}"""))
        // Never requested: the count reaches only 4 after both rejections.
        server.enqueue(reply(section, end))
        // Cleared so the check at the end counts only this round's section.
        published.clear()
        rejected("question_blocked")
        assertEquals(3, server.requestCount)
        rejected("reading_invalid")
        assertEquals(4, server.requestCount)
        assertEquals(1, restarts)
        assertEquals(1, published.size)
    }
}
