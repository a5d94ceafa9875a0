/*
 * Exercises FollowupScreen end to end under Robolectric. It uses the real AppServices with consent
 * accepted, pointed by the liuyao.server system property at a ReplacementServer, and an AppModel
 * writing to casts.json in the app's files directory. castAndShow makes and saves a cast, runs its
 * first reading to completion, optionally asks one follow-up, then composes the screen beside
 * AppDialogHost. Network callbacks arrive on the main looper, so settle and until pump the
 * Robolectric looper by hand; until also idles the composition and fails after ten seconds. The
 * tests cover typed follow-ups and their limit of three, a voice turn fed by a fake recorder, and
 * read-aloud consent and playback.
 */
package com.dorbevia.liuyao.ui.followup

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.ReadingSession
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.start.Host
import com.dorbevia.liuyao.stubs.ReplacementServer
import com.dorbevia.liuyao.ui.common.AppDialogHost
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer

/** The follow-up page with the app's own services against the replacement server in stubs/. */
@RunWith(RobolectricTestRunner::class)
class FollowupScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The property is set as the server starts, before services are built, and close clears it and
     * shuts the server down after each test.
     */
    private val server = ReplacementServer(pauseMs = 0).start().also { System.setProperty("liuyao.server", it.address) }
    private val services = run {
        // Host.device(app) is called before AppServices.get(app), and consent is accepted on the
        // returned services before any test body runs.
        Host.device(app)
        AppServices.get(app).apply { consent.accept() }
    }
    private val file = File(app.filesDir, "casts.json")
    private val model = AppModel(LaunchOptions(), services.prefs, RecordStore(file), services.engine)

    @After fun close() { System.clearProperty("liuyao.server"); server.server.close() }

    /**
     * Unlike until, settle has no deadline and does not idle the compose rule: it only pumps the
     * main looper every 5 ms while busy() holds, which fits the work done here before setContent.
     */
    private fun settle(busy: () -> Boolean) { while (busy()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) } }

    /** Runs the main looper (the network's callbacks) and the composition until [done], for at most ten seconds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // The deadline is checked at the start of each pass, so a condition that never comes true
        // fails with "timed out" instead of hanging; each pass idles the looper, then the compose
        // rule, then sleeps 10 ms.
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(10) }
    }

    /** A saved cast with its reading, shown on the follow-up page. */
    private fun castAndShow(followup: String? = null): CastRecord {
        model.question = "这份工作要不要换？"
        model.begin()
        // The six line values are filled in directly, with firstToss set to now, before saveCast
        // stores the cast.
        model.firstToss = System.currentTimeMillis(); model.values.addAll(listOf(7, 8, 9, 6, 7, 8))
        model.saveCast()
        val id = model.currentId
        // The reading finishes before any follow-up is asked, and both happen before setContent,
        // so settle only has to pump the looper while no composition exists.
        ReadingSession().apply { start(model, id, services.readingClient); settle { loading } }
        if (followup != null) model.followupSession(id).apply { ask(model, id, services.readingClient, followup); settle { busy } }
        // Both lifecycle flags are set before composing, and AppDialogHost shares the Box with the
        // screen so its panels appear over it.
        AppLifecycle.resumed = true; AppLifecycle.foreground = true
        rule.setContent {
            CompositionLocalProvider(LocalModel provides model, LocalServices provides services) { Box { FollowupScreen(); AppDialogHost(model) } }
        }
        // The double bang fails the test at once if saveCast left no current record.
        return model.current!!
    }

    @Test fun typedFollowupsAreAnsweredAndStoredAndAFourthIsRefused() {
        val cast = castAndShow()
        rule.onNodeWithTag("followup-mode").performClick()
        // Each round waits until the record holds round + 1 follow-ups before typing the next
        // question, so two requests are never in flight together.
        listOf("换组会不会更好？", "下个月再提会怎样？", "要先和上司谈吗？").forEachIndexed { round, question ->
            rule.onNodeWithTag("followup-input").performTextInput(question)
            rule.onNodeWithTag("followup-send").performClick()
            until { model.current!!.followups.size == round + 1 }
        }
        // A fresh RecordStore over the same file reads what reached disk rather than the model's
        // in-memory records.
        val stored = RecordStore(file).read().single { it.id == cast.id }.followups
        assertEquals(listOf("换组会不会更好？", "下个月再提会怎样？", "要先和上司谈吗？"), stored.map { it.question })
        assertTrue(stored.all { it.answer["sections"].list.isNotEmpty() })
        // The page offers the way back instead of the input, and the session itself sends no fourth.
        rule.onNodeWithTag("followup-input").assertDoesNotExist()
        rule.onNodeWithTag("followup-completed-back").assertExists()
        rule.onNodeWithTag("followup-history-heading").assertExists()
        rule.onNodeWithContentDescription("问题 3：要先和上司谈吗？").assertExists()
        rule.onAllNodesWithContentDescription("解卦人回复：", substring = true).assertCountEquals(3)
        rule.onNodeWithTag("followup-count").assert(hasContentDescription("已完成 3 个", substring = true))
        // After three answers a fourth is asked on the session directly; the server's request
        // count must not move, and the record must still hold three follow-ups.
        val requests = server.server.requestCount
        model.followupSession(cast.id).ask(model, cast.id, services.readingClient, "第四问可以吗？")
        assertEquals(requests, server.server.requestCount)
        assertEquals(3, model.current!!.followups.size)
    }

    @Test fun aVoiceTurnSendsTheRecordersPcmAndItsTextBecomesTheQuestion() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A loud tone at the recorder's real pace: 16 samples a millisecond.
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Sleeping size / 16 ms paces reads like 16 samples per millisecond: a 1600-sample
                // read takes 100 ms.
                Thread.sleep(size / 16L)
                // A sine of amplitude 8000 at 0.3 rad per sample keeps each buffer loud; the phase
                // restarts at i = 0 on every read.
                for (i in 0 until size) data[offset + i] = (8000 * sin(i * 0.3)).toInt().toShort()
                return size
            }
        } }
        castAndShow()
        rule.onNodeWithTag("followup-voice").performTouchInput { down(center) }
        // The finger stays down while the compose clock moves 300 ms, and the next loop waits for
        // a label containing 秒语音 before the finger is lifted.
        rule.mainClock.advanceTimeBy(300)
        until { rule.onAllNodesWithText("秒语音", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("followup-voice").performTouchInput { up() }
        until { model.current!!.followups.size == 1 }
        val question = model.current!!.followups.single().question
        // The whole stored question must be the duration note with one decimal place, e.g. （约 2.4
        // 秒语音）, and nothing else.
        assertTrue(question, Regex("（约 \\d+\\.\\d 秒语音）").matches(question))
    }

    @Test fun readAloudAsksConsentOnceThenPlaysTheReplysAudio() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every media item reports a 100 ms duration and no preparation delay, and the create
        // listener collects each player so started can count those in STARTED.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, player -> players += player }
        val cast = castAndShow(followup = "换组会不会更好？")
        val started = { players.count { it.state == ShadowMediaPlayer.State.STARTED } }
        rule.onNodeWithTag("followup-speaker").performClick()
        // The first speaker tap raises the consent panel, which is accepted through dialog-accept.
        rule.onNodeWithTag("dialog-accept").performClick()
        until { started() == 1 }
        // Recorded requests are drained without waiting; exactly one may have a path ending in
        // reply-speech, and its body is read as UTF-8.
        val spoken = generateSequence { server.server.takeRequest(0, TimeUnit.SECONDS) }
            .single { it.url.encodedPath.endsWith("reply-speech") }.body!!.utf8()
        val reply = cast.followups.single().answer["sections"].list[0]["paragraphs"].list[0]["text"].text
        // Only the first 20 characters of the reply's first paragraph are compared, so the spoken
        // text must contain that prefix.
        assertTrue(spoken, spoken.contains(reply.take(20)))
        // Off and on again: no second panel, the reply plays at once.
        rule.onNodeWithTag("followup-speaker").performClick()
        rule.onNodeWithTag("followup-speaker").performClick()
        rule.onNodeWithTag("dialog-panel").assertDoesNotExist()
        // Turning it back on creates a second player with no consent panel, and only one player
        // may be in STARTED.
        until { players.size == 2 && started() == 1 }
    }
}
