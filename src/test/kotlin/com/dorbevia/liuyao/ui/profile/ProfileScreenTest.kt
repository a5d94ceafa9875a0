/*
 * Tests ProfileScreen with AppDialogHost against its own HarmonyEngine, the liuyao preferences and
 * a RecordStore over casts.json, closing the engine and clearing PermissionBroker.launcher after
 * each test. twoReminders installs CalendarProviderStub with one owner calendar and grants the
 * calendar permissions. It then swaps in a ReviewService on SystemReviewCalendar and sets review
 * dates for two records, leaving two events. The reminder toggle is driven with permissions denied
 * or granted to check rollback, removal and leaving mid-request. The appearance choice is checked
 * through a second model built over the same preferences.
 */
package com.dorbevia.liuyao.ui.profile

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.stubs.CalendarProviderStub
import com.dorbevia.liuyao.sys.PermissionBroker
import com.dorbevia.liuyao.sys.ReviewService
import com.dorbevia.liuyao.sys.SystemReviewCalendar
import com.dorbevia.liuyao.ui.common.AppDialogHost
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val engine = HarmonyEngine.load(app)
    private val prefs = app.getSharedPreferences("liuyao", 0)
    /**
     * Each call builds a new AppModel over the same prefs and file, so a second instance reads
     * what the first one persisted.
     */
    private fun model() = AppModel(LaunchOptions(), prefs, RecordStore(File(app.filesDir, "casts.json")), engine)
    private val model = model()

    @After fun close() { engine.close(); PermissionBroker.launcher = null }

    /**
     * Compose state read inside setContent: setting it to false removes ProfileScreen while
     * AppDialogHost stays composed.
     */
    private var shown by mutableStateOf(true)

    private fun show() {
        AppLifecycle.resumed = true
        compose.setContent { CompositionLocalProvider(LocalModel provides model) { if (shown) ProfileScreen(); AppDialogHost(model) } }
    }

    private fun events() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID), null, null, null)!!.use { it.count }

    /** Two records whose review dates stand in the calendar, with its permissions granted, which it returns. */
    private fun twoReminders(): Array<String> {
        Robolectric.buildContentProvider(CalendarProviderStub::class.java).create(CalendarContract.AUTHORITY)
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER) })
        val calendar = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        shadowOf(app).grantPermissions(*calendar)
        model.reviews = ReviewService(model, SystemReviewCalendar(app, prefs))
        // The two records get createdAt 0 and 1, questions q0 and q1, and an empty JSON context.
        val records = List(2) { CastRecord(createdAt = it.toLong(), questionText = "q$it", clarification = "", questionKey = "q$it", values = listOf(7, 7, 7, 8, 8, 8), context = JsonObject(emptyMap())) }
        model.store.write(records); model.reloadRecords()
        // Three days ahead (3 × 86,400,000 ms) for each record gives the two events asserted next.
        runBlocking { records.forEach { model.reviews.changeDate(it.id, System.currentTimeMillis() + 3 * 86_400_000L) } }
        assertEquals(2, events())
        return calendar
    }

    @Test fun turningCalendarRemindersOffRemovesEveryEventAndRollsBackWhenTheCalendarRefuses() {
        PermissionBroker.launcher = null // no activity asks: a missing permission is refused at once
        val calendar = twoReminders()
        show()
        val toggle = compose.onNodeWithTag("setting-复盘提醒").performScrollTo()

        // With permissions denied, turning reminders off fails: the failure panel appears,
        // reminderOn stays true and both events remain.
        shadowOf(app).denyPermissions(*calendar)
        toggle.performClick()
        compose.waitUntil(5_000) { model.panel != null }
        assertEquals("未能更新日历提醒", model.panel?.title)
        assertEquals(true, model.settings.reminderOn)
        assertEquals(2, events())
        // The failure panel is dismissed before the second attempt.
        model.dismissPanel()

        shadowOf(app).grantPermissions(*calendar)
        toggle.performClick()
        // The wait ends once every record has lost its calendarEventId; after that no events
        // remain and the setting is off.
        compose.waitUntil(5_000) { model.records.all { it.calendarEventId == null } }
        assertEquals(0, events())
        assertEquals(false, model.settings.reminderOn)
    }

    @Test fun leavingTheScreenWhileThePermissionIsAskedKeepsTheChoiceAndShowsNoFailure() {
        val calendar = twoReminders()
        PermissionBroker.launcher = { _, _ -> } // the permission dialog stays open
        shadowOf(app).denyPermissions(*calendar)
        show()
        compose.onNodeWithTag("setting-复盘提醒").performScrollTo().performClick()
        compose.waitForIdle()
        // The screen is removed while the permission request is pending; no failure panel may
        // appear, the setting is already off and both events remain.
        shown = false
        compose.waitForIdle()
        assertNull(model.panel)
        assertEquals(false, model.settings.reminderOn)
        assertEquals(2, events())
    }

    @Test fun theAppearanceChoicePersists() {
        var changes = 0
        // Counts calls to onAppearanceChanged, so the test can check that one pick fires it
        // exactly once.
        model.onAppearanceChanged = { changes++ }
        show()
        compose.onNodeWithTag("setting-外观").performScrollTo().performClick()
        compose.onNodeWithText("墨夜 · 深色").performClick()
        compose.waitForIdle()
        assertEquals(1, changes)
        // A fresh model over the same prefs reads dark, so the choice reached storage and was not
        // only held in memory.
        assertEquals("dark", model().appearance)
        compose.onNodeWithText("墨夜 · 深色").assertExists()
    }
}
