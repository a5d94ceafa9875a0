/*
 * Tests HistoryScreen, and MessagesScreen once the model's path is not empty, each beside
 * AppDialogHost. They run against the app's shared services and an AppModel opened on tab 1 whose
 * reviews go through SystemReviewCalendar. record builds a CastRecord dated the 15th of a given
 * month with the engine's context, and saved writes records to the store and reloads the model.
 * calendar installs CalendarProviderStub with one owner-access calendar and grants the calendar
 * permissions. The tests check month grouping and category filtering, text search, deleting a
 * record that has a reminder, and completing a due review from the message centre, counting
 * calendar events through the content resolver.
 */
package com.dorbevia.liuyao.ui.history

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.stubs.CalendarProviderStub
import com.dorbevia.liuyao.sys.ReviewService
import com.dorbevia.liuyao.sys.SystemReviewCalendar
import com.dorbevia.liuyao.ui.common.AppDialogHost
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.messages.MessagesScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HistoryScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val services = AppServices.get(app)
    /**
     * reviews is replaced right after construction so review dates are written through
     * SystemReviewCalendar with this app context and prefs.
     */
    private val model = AppModel(LaunchOptions(initialTab = 1), services.prefs, services.store, services.engine)
        .also { it.reviews = ReviewService(it, SystemReviewCalendar(app, services.prefs)) }

    private fun record(question: String, year: Int, month: Int, values: List<Int>): CastRecord {
        // month is 1-based here and shifted to Calendar's 0-based field; e.g. (2025, 4) gives 15
        // April 2025 at 10:00 local, with seconds and milliseconds kept from the current time.
        val at = Calendar.getInstance().apply { set(year, month - 1, 15, 10, 0) }.timeInMillis
        val context = services.engine.makeContext(question, "", values, at, "coins_tap", false)
        // questionKey repeats the question text; category is not passed in, and the tests read it
        // back from the built record.
        return CastRecord(createdAt = at, questionText = question, clarification = "", questionKey = question, values = values, context = context)
    }

    /**
     * Writes the given records to the shared store, then reloads the model so its records match
     * what was written.
     */
    private fun saved(vararg records: CastRecord) { services.store.write(records.toList()); model.reloadRecords() }

    /**
     * Counts every row of the Events table; use closes the cursor afterwards.
     */
    private fun events() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID), null, null, null)!!.use { it.count }

    private fun calendar() {
        // Registers the stub under the calendar authority, so the resolver calls here and the
        // review calendar's writes reach it.
        Robolectric.buildContentProvider(CalendarProviderStub::class.java).create(CalendarContract.AUTHORITY)
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER) })
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
    }

    private fun show() {
        AppLifecycle.resumed = true
        rule.setContent {
            CompositionLocalProvider(LocalModel provides model, LocalServices provides services) {
                // An empty path shows the history list; after model.push the message centre is
                // composed instead.
                if (model.path.isEmpty()) HistoryScreen() else MessagesScreen()
                AppDialogHost(model)
            }
        }
    }

    @Test fun recordsOfTwoMonthsGroupUnderTheirLunarMonthsAndTheFilterKeepsItsCategory() {
        val spring = record("他还会回来找我吗？", 2025, 4, listOf(7, 8, 7, 8, 7, 8))
        val winter = record("这份工作要不要换？", 2025, 1, listOf(7, 7, 7, 8, 8, 8))
        // The two sets of line values must give different categories, or the filter below could
        // not separate the records.
        assertNotEquals(spring.category, winter.category)
        saved(spring, winter)
        show()
        for (r in listOf(spring, winter)) {
            val lunar = HistoryPresentation.lunar(r.createdAt, services.engine)
            // Month group tags join the lunar year and month texts from HistoryPresentation.lunar.
            rule.onNodeWithTag("history-month-" + lunar["year"].text + lunar["month"].text).assertExists()
            rule.onNodeWithTag("history-open-" + r.id).assertExists()
        }
        rule.onNodeWithTag("history-filter").performClick()
        rule.waitForIdle()
        // The choices list the all entry first, then the categories in the order the records were
        // saved, so dialog-choice-2 below picks winter's category.
        assertEquals(listOf("全部", spring.category, winter.category), model.panel!!.choices)
        rule.onNodeWithTag("dialog-choice-2").performClick()
        rule.waitForIdle()
        // The summary line names the chosen category and a count of 1.
        rule.onNodeWithText("筛选：${winter.category} · 1 卦").assertExists()
        rule.onNodeWithTag("history-open-" + winter.id).assertExists()
        rule.onNodeWithTag("history-open-" + spring.id).assertDoesNotExist()
    }

    @Test fun searchingPartOfOneQuestionLeavesOnlyThatRecord() {
        val spring = record("他还会回来找我吗？", 2025, 4, listOf(7, 8, 7, 8, 7, 8))
        val winter = record("这份工作要不要换？", 2025, 1, listOf(7, 7, 7, 8, 8, 8))
        saved(spring, winter)
        show()
        // The search field is found by its set-text action; the typed text is a part of winter's
        // question only.
        rule.onNode(hasSetTextAction()).performTextInput("工作")
        rule.waitForIdle()
        rule.onNodeWithTag("history-open-" + winter.id).assertExists()
        rule.onNodeWithTag("history-open-" + spring.id).assertDoesNotExist()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun deletingARecordWithAReminderRemovesItsEvent() {
        calendar()
        val cast = record("这份工作要不要换？", 2025, 1, listOf(7, 7, 7, 8, 8, 8))
        saved(cast)
        // A review date two days ahead (2 × 86,400,000 ms) puts one event in the calendar before
        // the screen is shown.
        runBlocking { model.reviews.changeDate(cast.id, System.currentTimeMillis() + 2 * 86_400_000L) }
        assertEquals(1, events())
        show()
        // Deletion starts from the custom accessibility action labelled 删除这一卦, and the confirm
        // panel must then be accepted.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions)).performCustomAccessibilityActionWithLabel("删除这一卦")
        rule.waitForIdle()
        rule.onNodeWithText("删除这一卦？").assertExists()
        rule.onNodeWithTag("dialog-accept").performClick()
        // The test waits up to five seconds for the records to empty before checking the calendar.
        rule.waitUntil(5_000) { model.records.isEmpty() }
        assertEquals(0, events())
        assertEquals(emptyList<CastRecord>(), model.records.toList())
        rule.onNodeWithTag("history-empty").assertExists()
    }

    @Test fun aDueReviewDateShowsInTheMessageCentreAndAProgressReceiptEndsTheReminder() {
        calendar()
        val cast = record("这份工作要不要换？", 2025, 1, listOf(7, 7, 7, 8, 8, 8))
        saved(cast)
        runBlocking { model.reviews.changeDate(cast.id, System.currentTimeMillis() + 2 * 86_400_000L) }
        // Moving the model's clock 1 ms past remindAt makes the review due without real waiting.
        model.clockNow = model.record(cast.id).remindAt!! + 1
        model.push(Route.messages)
        show()
        rule.onNodeWithText("待复盘 · 1").assertExists()
        rule.onNodeWithTag("messages-receipt-" + cast.id).performClick()
        rule.waitForIdle()
        rule.onNodeWithTag("receipt-heading").assertExists()
        rule.onNodeWithTag("receipt-submit").performScrollTo().performClick()
        // Waits for receiptAt to be set; after that the status must be progress, remindAt cleared
        // and the calendar event removed.
        rule.waitUntil(5_000) { model.record(cast.id).receiptAt != null }
        val done = model.record(cast.id)
        assertEquals("progress", done.receiptStatus)
        assertNull(done.remindAt)
        assertEquals(0, events())
        rule.onNodeWithTag("history-view-receipts-" + cast.id).assertExists()
    }
}
