/*
 * Runs ReadingSession and FollowupSession against a ReplacementServer started for each test with a
 * daily request limit, then checks what lands in the model, the server's request count and the
 * quota label. The server's address reaches the client only through the liuyao.server system
 * property, which close clears again. cast saves a record with the fixed values 7, 8, 9, 6, 7, 8.
 * read waits for that record's reading by pumping the main looper. quotaLabel asks for the
 * remaining quota under the same client id the transport sends.
 */
package com.dorbevia.liuyao.stubs

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.ReadingSession
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.net.DailyQuotaStore
import com.dorbevia.liuyao.net.HttpReadingTransport
import com.dorbevia.liuyao.net.ReadingClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's reading jobs against the replacement server, which the setting liuyao.server points them at. */
@RunWith(RobolectricTestRunner::class)
class ReplacementServerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val engine = HarmonyEngine.load(app)
    private val model = AppModel(LaunchOptions(), app.getSharedPreferences("liuyao", 0), RecordStore(File(app.filesDir, "casts.json")), engine)
    // As AppServices builds it: the production URL, redirected by the setting.
    private val client = ReadingClient(engine, HttpReadingTransport(clientId = { "client" }), { true })
    private var server: ReplacementServer? = null

    /**
     * Must run first in each test: the client above was built before any server existed, and its
     * requests reach this server only once the property is set here.
     */
    private fun start(limit: Int) {
        server = ReplacementServer(limit, pauseMs = 0).start()
        System.setProperty("liuyao.server", server!!.address)
    }

    /**
     * System properties are shared across the whole JVM, so clearing it keeps this address from
     * leaking into later tests; the engine loaded for this instance is closed as well.
     */
    @After fun close() { System.clearProperty("liuyao.server"); server?.server?.close(); engine.close() }

    private fun cast(question: String): CastRecord {
        // Resets the path and the current selection so a second cast in the same test starts from
        // a blank state.
        model.setPath(emptyList()); model.selectCurrent("")
        model.question = question
        model.begin()
        // The 9 in third place and the 6 in fourth place are the moving lines, which is why the
        // tests expect 九三 and 六四.
        model.firstToss = System.currentTimeMillis(); model.values.addAll(listOf(7, 8, 9, 6, 7, 8))
        model.saveCast()
        return model.current!!
    }

    /**
     * Polls until busy reports false, running queued main-thread work between checks and sleeping
     * 5 ms so the server thread can answer.
     */
    private fun settle(busy: () -> Boolean) { while (busy()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }

    private fun read(id: String) = ReadingSession().apply { start(model, id, client); settle { loading } }

    /**
     * refresh runs before label so the text reflects the server's count for "client".
     */
    private fun quotaLabel() = DailyQuotaStore(identity = { "client" }, online = { true }).also { runBlocking { it.refresh() } }.label()

    @Test fun readingAndFollowupOfACastAreApprovedAndCiteItsTexts() {
        start(10)
        val cast = cast("这份工作要不要换？")
        read(cast.id)
        val sections = model.current!!.reading["sections"].list
        assertEquals(listOf("remind", "applied", "action", "watch"), sections.map { it["key"].text })
        val ctx = cast.context
        // moving is compared through toString, so it matches the JSON literal true.
        val moving = ctx["lines"].list.filter { it["moving"].toString() == "true" }.map { it["name"].text }
        assertEquals(listOf("九三", "六四"), moving)
        assertEquals(moving, sections[1]["paragraphs"].list[0]["refs"].list.map { it.text })
        assertEquals("之卦", sections[3]["paragraphs"].list[0]["refs"].list.single().text)
        // Every quotation is a piece of the cast's own classic texts.
        val texts = (listOf(ctx["hexagram"]["guaci"], ctx["hexagram"]["xiangci"], ctx["hexagram"]["changed"]["guaci"]) +
            ctx["lines"].list.map { it["text"] }).map { it.text }
        // Takes the text inside each 「」 pair from the first paragraph of every section; at least
        // five such quotes must each occur inside the hexagram, changed-hexagram or line texts.
        val quotes = sections.flatMap { s -> Regex("「([^」]+)」").findAll(s["paragraphs"].list[0]["text"].text).map { it.groupValues[1] } }
        assertTrue(quotes.toString(), quotes.size >= 5 && quotes.all { q -> texts.any { it.contains(q) } })

        val followups = FollowupSession()
        followups.ask(model, cast.id, client, "换组会不会更好？")
        settle { followups.busy }
        // The answer is stored on the current record's only follow-up; its first paragraph must
        // cite 九三 and repeat the question asked.
        val answer = model.current!!.followups.single().answer["sections"].list[0]["paragraphs"].list[0]
        assertEquals("九三", answer["refs"].list.single().text)
        assertTrue(answer["text"].text.contains("换组会不会更好？"))
    }

    @Test fun dailyLimitReachesTheAppAsItsFailureMessage() {
        start(1)
        read(cast("这份工作要不要换？").id)
        val session = read(cast("下周的面试怎样准备？").id)
        assertTrue(session.dailyLimited)
        assertEquals(DailyQuotaStore.message("daily_quota_exceeded"), session.failureMessage)
        // One request per reading: the first uses the single allowed request, and the second is
        // refused with the daily code and never sent again.
        assertEquals("no retry after a daily code", 2, server!!.server.requestCount)
        assertEquals("今日还可问 0 / 1 次", quotaLabel())
    }

    @Test fun questionWithABannedWordGetsItsReadingOnTheRetryCountedOnce() {
        start(10)
        read(cast("这个项目能稳赚吗？").id)
        assertEquals(4, model.current!!.reading["sections"].list.size)
        // Two requests reach the server, yet the label shows 9 of 10 left, so the refusal and its
        // retry are counted once.
        assertEquals("the refused stream and its retry", 2, server!!.server.requestCount)
        assertEquals("今日还可问 9 / 10 次", quotaLabel())
    }
}
