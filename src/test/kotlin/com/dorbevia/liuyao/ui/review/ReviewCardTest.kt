/*
 * Robolectric Compose test of ReviewCard's reminder flow in three passes over one record: a denied
 * calendar permission, a granted one that writes a calendar event, and turning the reminder off,
 * which removes it. It shares static state with the app: PermissionBroker.launcher is replaced by
 * a fake for the test and cleared in done(), and AppLifecycle.resumed is set before composing. The
 * calendar goes through the stub provider, so the test reads the written events back through the
 * same content resolver.
 */
package com.dorbevia.liuyao.ui.review

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.stubs.CalendarProviderStub
import com.dorbevia.liuyao.sys.PermissionBroker
import com.dorbevia.liuyao.sys.ReviewService
import com.dorbevia.liuyao.sys.SystemReviewCalendar
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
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
class ReviewCardTest {
    @get:Rule val rule = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val services = AppServices.get(app)
    /**
     * The model gets a ReviewService over SystemReviewCalendar, so the card's reminder options
     * reach the calendar provider and not only the model.
     */
    private val model = AppModel(LaunchOptions(), services.prefs, services.store, services.engine)
        .also { it.reviews = ReviewService(it, SystemReviewCalendar(app, services.prefs)) }

    /**
     * The launcher is a static hook, so clearing it keeps this fake out of later tests.
     */
    @After fun done() { PermissionBroker.launcher = null }

    /**
     * Returns the DTSTART of every event row, in cursor order; moveToNext is called once for each
     * index, so row i goes to slot i. The !! fails the test if the query gives null.
     */
    private fun events() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.DTSTART), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) } }

    @Test fun threeDaysAsksForTheCalendarThenPutsTheEventAndNoReminderRemovesIt() {
        // Registers the stub under the calendar authority so the app's calendar queries and
        // inserts reach it.
        Robolectric.buildContentProvider(CalendarProviderStub::class.java).create(CalendarContract.AUTHORITY)
        // Inserts one calendar with owner access, which gives the reminder a calendar it can write
        // to.
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply { put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER) })
        val cast = CastRecord(createdAt = 0, questionText = "q", clarification = "", questionKey = "q", values = listOf(7, 7, 7, 8, 8, 8),
            context = services.engine.makeContext("q", "", listOf(7, 7, 7, 8, 8, 8), 0, "coins_tap", false))
        // The record is written to the store and then reloaded, so model.record(cast.id) finds it.
        services.store.write(listOf(cast)); model.reloadRecords()
        val asked = mutableListOf<List<String>>()
        var grant = false
        // The fake logs each requested permission list, grants it in the shadow app only while
        // grant is true, and then reports grant as the result.
        PermissionBroker.launcher = { permissions, result ->
            asked += permissions.toList()
            if (grant) shadowOf(app).grantPermissions(*permissions)
            result(grant)
        }
        AppLifecycle.resumed = true
        rule.setContent { CompositionLocalProvider(LocalModel provides model, LocalServices provides services) { ReviewCard(cast.id) } }
        rule.onNodeWithTag("review-reminder-toggle").performClick()
        rule.onNodeWithTag("review-option-3").performClick()
        // The request goes through asynchronously, so the test waits up to 5 s for the fake to be
        // called.
        rule.waitUntil(5_000) { asked.isNotEmpty() }
        rule.onNodeWithTag("review-error").assertTextContains("没有日历权限")
        // The first attempt asked exactly once, for read and write together, and set no reminder
        // time.
        assertEquals(listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR), asked.single())
        assertNull(model.record(cast.id).remindAt)

        grant = true
        rule.onNodeWithTag("review-option-3").performClick()
        // This time the permission is granted, so the second click of the same option goes on to
        // set remindAt.
        rule.waitUntil(5_000) { model.record(cast.id).remindAt != null }
        // Exactly one event exists, and its start equals the record's reminder time.
        assertEquals(listOf(model.record(cast.id).remindAt), events())
        assertEquals("waiting", model.record(cast.id).receiptStatus)

        rule.onNodeWithTag("review-reminder-toggle").performClick()
        rule.onNodeWithTag("review-option-0").performClick()
        // Option 0 is the choice with no reminder: remindAt goes back to null and the event row is
        // deleted.
        rule.waitUntil(5_000) { model.record(cast.id).remindAt == null }
        assertEquals(emptyList<Long>(), events())
    }
}
