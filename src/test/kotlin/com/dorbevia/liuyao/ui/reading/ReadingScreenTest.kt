/*
 * Tests ReadingScreen, ActionPlanCard and ActionPlanEditor with the app's real services against a
 * MockWebServer. Its dispatcher records every /v1/reading request, refuses the next refusals of
 * them with a reading_banned error line, and passes the rest, and every other path, to a
 * ReplacementServer stub. Each test saves a cast in the model, then show starts the server, points
 * liuyao.server at it and composes the content. until pumps the main looper and compose rule for
 * up to thirty seconds. read waits for the focus card's AI question, confirms, and waits until the
 * reading session has attempted and stopped loading.
 */
package com.dorbevia.liuyao.ui.reading

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.parseJson
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.model.saveActionPlan
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.net.DailyQuotaStore
import com.dorbevia.liuyao.start.Host
import com.dorbevia.liuyao.stubs.ReplacementServer
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Headers.Companion.headersOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reading screen with the app's services, the setting liuyao.server pointing them at the replacement server. */
@RunWith(RobolectricTestRunner::class)
class ReadingScreenTest {
    // Effects resume on the main thread, as on the device, where the engine lives: the v2 rule runs them on a
    // StandardTestDispatcher, whose tasks run on the thread that waits for idle (createComposeRule(Dispatchers.Main)
    // ran them unconfined, resuming on the network's thread).
    @get:Rule val rule = createComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Host.device(app) is called before AppServices.get(app), and consent is accepted on the
     * returned services before any test body runs.
     */
    private val services = run {
        Host.device(app)
        AppServices.get(app).apply { consent.accept() }
    }
    private val store = RecordStore(File(app.filesDir, "casts.json"))
    /**
     * reloadRecords runs right after construction, loading whatever the file already holds.
     */
    private val model = AppModel(LaunchOptions(), services.prefs, store, services.engine).apply { reloadRecords() }
    /**
     * The dispatcher reads this field on each request, so a stub assigned before show, as in the
     * daily-limit test, serves that test.
     */
    private var stub = ReplacementServer(pauseMs = 0)
    // The replacement server, whose next `refusals` readings are refused first.
    private var refusals = 0
    /**
     * Only /v1/reading requests are kept, in arrival order, so tests can count attempts and read
     * their bodies.
     */
    private val readings = mutableListOf<RecordedRequest>()
    private val server = MockWebServer()

    private fun cast(question: String) {
        model.question = question; model.begin()
        model.firstToss = System.currentTimeMillis(); model.values.addAll(listOf(7, 8, 9, 6, 7, 8)); model.saveCast()
    }

    private fun show(content: @Composable () -> Unit = { ReadingScreen() }) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Other paths go straight to the stub and are not recorded.
                if (request.url.encodedPath == "/v1/reading") readings += request else return stub.dispatch(request)
                // The comparison uses the value before the decrement: with refusals = 1 the first
                // reading gets the error line and the second reaches the stub, and later requests
                // push the counter below zero but stay unrefused.
                return if (refusals-- > 0) MockResponse(200, headersOf("Content-Type", "application/x-ndjson"), "{\"type\":\"error\",\"code\":\"reading_banned\"}\n")
                else stub.dispatch(request)
            }
        }
        // The base URL without its trailing slash is published as liuyao.server for the services
        // to use.
        server.start(); System.setProperty("liuyao.server", server.url("/").toString().trimEnd('/'))
        AppLifecycle.resumed = true
        rule.setContent { CompositionLocalProvider(LocalModel provides model, LocalServices provides services, content = content) }
    }

    /** Runs the main looper (the network's callbacks) and the composition until [done], for at most thirty seconds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); rule.waitForIdle(); Thread.sleep(10) }
    }

    private fun waitText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Until the focus card's question to the AI has answered (its waiting line gone). */
    private fun focusAnswered() = until { rule.onAllNodesWithText("AI 正在", substring = true).fetchSemanticsNodes().isEmpty() }

    private fun read() {
        // The card's question to the AI answers first: its choices, arriving between a tap's down and up, move the button.
        focusAnswered()
        rule.onNodeWithTag("focus-confirm").performScrollTo().performClick()
        // Polls the current record's reading session until an attempt has been made and loading
        // has stopped, whether the reading succeeded or not.
        until { model.readingSession(model.currentId).run { attempted && !loading } }
    }

    @After fun close() { System.clearProperty("liuyao.server"); server.close(); ReadingCollapse.finish() }

    @Test fun openingTheReadingShowsTheApprovedSectionsAndStoresIt() {
        cast("这份工作要不要换？"); show()
        read()
        listOf("核心回答", "你可以先做什么", "接下来留意什么").forEach { rule.onNodeWithText(it).assertExists() }
        val saved = store.read().single()
        assertEquals("done", saved.readingStatus)
        // The stored sections must carry exactly these keys in this order.
        assertEquals(listOf("remind", "applied", "action", "watch"), saved.reading["sections"].list.map { it["key"].text })
        // The strip above the reading turns back to the hexagram card.
        rule.onNodeWithTag("reading-strip").performScrollTo().performClick()
        // Tapping the strip must leave Route.reveal as the last entry of the path.
        until { model.path.last() == Route.reveal }
    }

    @Test fun aRefusedAttemptIsRetriedWithItsNoteAndTheDailyLimitShowsItsMessageWithoutRetry() {
        // One refusal plus a stub with limit = 1: the first cast's reading is refused then
        // retried, and the second cast gets the stub's daily code.
        stub = ReplacementServer(limit = 1, pauseMs = 0); refusals = 1
        cast("这份工作要不要换？"); show()
        read()
        assertEquals(2, readings.size)
        // The second request is the retry, and its body must carry a non-empty retryNote.
        assertTrue(parseJson(readings[1].body!!.utf8())["retryNote"].text.isNotEmpty())
        rule.onNodeWithText("核心回答").assertExists()

        cast("下周的面试怎样准备？")
        read()
        // The daily code adds only one request, so three in all: it is shown without a retry.
        assertEquals("no retry after a daily code", 3, readings.size)
        rule.onNodeWithText("今日解读暂歇").assertExists()
        rule.onNodeWithText(DailyQuotaStore.message("daily_quota_exceeded")!!).assertExists()
        rule.onNodeWithText("重新检查额度").assertExists()
    }

    @Test fun theFocusAnswerReachesTheContextBeforeTheReadingStarts() {
        cast("这份工作要不要换？"); show()
        // The 收入 choice appears once the focus question has answered.
        waitText("收入")
        rule.onNodeWithText("收入").performScrollTo().performClick()
        waitText("关于“收入”，眼下具体是什么情况？")
        rule.onNode(hasSetTextAction()).performTextInput("月薪低于同行")
        read()
        // The chosen clarification and the typed detail must both be in the only reading request's
        // context.
        val question = parseJson(readings.single().body!!.utf8())["context"]["question"]
        assertEquals("收入", question["clarification"].text)
        assertEquals("月薪低于同行", question["detailAnswer"].text)
    }

    @Test fun aRefusedSupplementReturnsToTheFirstStageWithTheHintToRephrase() {
        cast("这份工作要不要换？"); show()
        waitText("收入")
        // This typed supplement is expected to be refused, sending the card back to its first
        // stage with the rephrase hint.
        rule.onNode(hasSetTextAction()).performTextInput("买彩票的钱")
        rule.onNodeWithTag("focus-confirm").performScrollTo().performClick()
        waitText("这条补充暂时无法解读，可以换个说法。")
        // The first stage asks again, and the hint stays beside its question.
        focusAnswered()
        rule.onNodeWithText("这条补充暂时无法解读，可以换个说法。").assertExists()
        rule.onNodeWithText("关于“这份工作要不要换？”，你最在意的是哪一点？").assertExists()
    }

    @Test fun aCastWithNoQuestionTakesItsScenarioFromTheCatalog() {
        // With an empty question the card offers catalog categories, and picking a category then a
        // subcategory writes the subcategory into the record's context.
        cast(""); show()
        waitText("事业")
        rule.onNodeWithText("事业").performClick()
        rule.onNodeWithText("跳槽").performClick()
        rule.waitForIdle()
        assertEquals("跳槽", model.current!!.context["question"]["subcategory"].text)
        rule.onNodeWithTag("focus-confirm").assertExists()
    }

    @Test fun anEditedActionPlanSurvivesAReload() {
        // Only ActionPlanCard is composed, starting from the plan text given here.
        cast("这份工作要不要换？"); show { ActionPlanCard(model.currentId, "先和主管谈一次") }
        rule.onNodeWithTag("action-plan-edit").performClick()
        rule.onNodeWithTag("action-plan-input").performTextReplacement("周五前约主管")
        rule.onNodeWithTag("action-plan-save").performClick()
        until { !model.actionEditing }
        // A second model reading the same file shows whether the edit reached disk.
        val reloaded = AppModel(LaunchOptions(), services.prefs, RecordStore(File(app.filesDir, "casts.json")), services.engine)
        reloaded.reloadRecords()
        assertEquals("周五前约主管", reloaded.records.single().actionPlan)
        rule.onNodeWithTag("action-plan-text").assertTextEquals("周五前约主管")
    }

    @Test fun aSaveStillRunningWhenAnotherRecordOpensThenLoadsThatRecordsPlan() {
        cast("这份工作要不要换？"); val first = model.currentId
        cast("下周的面试怎样准备？"); val second = model.currentId
        model.saveActionPlan(second, "先列三个问题")
        // The editor's scope runs on Dispatchers.Main, whose tasks only run when until pumps the
        // main looper, so the save is still pending when the second record appears.
        val editor = ActionPlanEditor(CoroutineScope(Dispatchers.Main))
        editor.appear(model, first); editor.edit(model, "周五前约主管"); editor.save(model) {}
        editor.appear(model, second) // the save waits on the main looper
        until { !editor.busy }
        assertEquals("周五前约主管", store.read().single { it.id == first }.actionPlan)
        // The finished save still lands on the first record, while the editor shows the plan saved
        // earlier for the second.
        assertEquals("先列三个问题", editor.plan)
    }
}
