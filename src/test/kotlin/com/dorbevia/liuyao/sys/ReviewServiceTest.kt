/*
 * Drives ReviewService against a Robolectric content provider stub registered as the calendar
 * authority, checking that a review date writes one calendar event and that a receipt deletes it.
 * The single test runs its steps in order: no permission, then a past day, then a valid day set
 * twice, then a receipt. The record's remindAt and receiptStatus are checked after each step.
 * events lists every stored event's start time and custom app URI.
 */
package com.dorbevia.liuyao.sys

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.stubs.CalendarProviderStub
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReviewServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val engine = HarmonyEngine.load(app)
    private val prefs = app.getSharedPreferences("liuyao", 0)
    private val model = AppModel(LaunchOptions(), prefs, RecordStore(File(app.filesDir, "casts.json")), engine)
    private val reviews = ReviewService(model, SystemReviewCalendar(app, prefs))

    @After fun close() = engine.close()

    /**
     * Reads the whole cursor into pairs in row order; use closes it, and the !! fails the test if
     * the provider returns no cursor.
     */
    private fun events() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.DTSTART, Events.CUSTOM_APP_URI), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); c.getLong(0) to c.getString(1) } }

    @Test fun aReviewDatePutsACalendarEventAndAReceiptRemovesIt() = runBlocking {
        PermissionBroker.launcher = null // no activity asks: a missing permission is refused at once
        // Registered under CalendarContract.AUTHORITY so the resolver's Events and Calendars calls
        // reach the stub.
        Robolectric.buildContentProvider(CalendarProviderStub::class.java).create(CalendarContract.AUTHORITY)
        // An owner-level calendar gives the service a calendar it may write events to.
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
        })
        val record = CastRecord(createdAt = 0, questionText = "q", clarification = "", questionKey = "q", values = listOf(7, 7, 7, 8, 8, 8), context = JsonObject(emptyMap()))
        // Writes the record to the file, then reloads so model.record can find it by id.
        model.store.write(listOf(record)); model.reloadRecords()
        // Three days ahead: 3 × 86 400 000 ms, or 259 200 000 ms, added to now.
        val day = System.currentTimeMillis() + 3 * 86_400_000L
        val at = ReviewService.reviewTime(day)

        try { reviews.changeDate(record.id, day); fail("no calendar permission") } catch (e: ReviewError) {}
        assertNull(model.record(record.id).remindAt)

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        try { reviews.changeDate(record.id, System.currentTimeMillis() - 86_400_000L); fail("a past day") } catch (e: ReviewError) {}
        reviews.changeDate(record.id, day)
        // The same day is set twice, yet the next assertion still expects exactly one event.
        reviews.changeDate(record.id, day)
        val reminded = model.record(record.id)
        assertEquals(listOf(at to "shishiruyi://calendar/review:${record.id}"), events())
        assertEquals("waiting", reminded.receiptStatus)
        assertEquals(at, reminded.remindAt)

        // A receipt both removes the event and clears remindAt, as the checks below require.
        reviews.receipt(record.id, "progress", "已经谈过")
        assertEquals(emptyList<Pair<Long, String>>(), events())
        assertEquals("progress", model.record(record.id).receiptStatus)
        assertNull(model.record(record.id).remindAt)
    }
}
