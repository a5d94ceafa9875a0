/*
 * Checks when DailyQuotaStore's label shows the remaining count and when it falls back to the
 * fixed text. A MockWebServer returns quota snapshots. The label shows a count only for the latest
 * snapshot whose remaining matches limit − used − pending and whose resetAt is still ahead. An
 * offline refresh makes no request and leaves the fallback.
 */
package com.dorbevia.liuyao.net

import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
class DailyQuotaStoreTest {
    private val server = MockWebServer().apply { start() }
    private var online = true
    /**
     * The base URL is the server root, with "/v" stripped; the last supplier reads the test's
     * online flag.
     */
    private val quota = DailyQuotaStore(server.url("/v").toString().removeSuffix("/v"), { "client" }, { online })

    @After fun close() = server.close()

    private fun body(remaining: Int, resetAt: Instant = Instant.now().plusSeconds(3600)) = MockResponse(200, headersOf(),
        """{"limit":10,"used":3,"pending":2,"remaining":$remaining,"resetAt":"$resetAt","timeZone":"Asia/Shanghai"}""")

    @Test fun labelFollowsAValidAndAnInvalidSnapshot() = runBlocking {
        val fallback = "每日免费 10 次 · 首解与追问共用"
        server.enqueue(body(5))
        quota.refresh()
        assertEquals("今日还可问 5 / 10 次", quota.label())
        assertEquals("client", server.takeRequest().headers["X-Client-Id"])
        // A label asked for two hours ahead falls after the one-hour resetAt, so it falls back.
        assertEquals(fallback, quota.label(Instant.now().plusSeconds(7200).toEpochMilli()))

        server.enqueue(body(6))
        quota.refresh()
        // 10 − 3 − 2 = 5, not 6, so this snapshot is not trusted.
        assertEquals(fallback, quota.label())

        server.enqueue(body(5)); quota.refresh()
        server.enqueue(body(5, Instant.now().minusSeconds(1))); quota.refresh()
        assertEquals(fallback, quota.label())

        server.enqueue(body(5)); quota.refresh()
        online = false; quota.refresh()
        assertEquals(fallback, quota.label())
        // Requests: 1 + 1 + 2 + 1 = 5; the offline refresh adds none.
        assertEquals(5, server.requestCount)
    }
}
