package com.dorbevia.liuyao.sys

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import com.dorbevia.liuyao.R
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [ReviewCalendar] on the system calendar (CalendarContract): one event per key, with an alert at
 * its start, in the first calendar the app may write to. The key → event id map is kept in prefs,
 * and each event links back to the app as shishiruyi://calendar/<key>.
 */
class SystemReviewCalendar(context: Context, private val prefs: SharedPreferences) : ReviewCalendar {
    private val app = context.applicationContext
    private val resolver get() = app.contentResolver

    override suspend fun put(key: String, at: Long): String {
        permitted()
        return withContext(Dispatchers.IO) {
            val values = ContentValues().apply {
                put(Events.TITLE, app.getString(R.string.app_name) + " · 复盘")
                put(Events.DTSTART, at)
                put(Events.DTEND, at + 30 * 60_000L)
                put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
                put(Events.CUSTOM_APP_PACKAGE, app.packageName)
                put(Events.CUSTOM_APP_URI, "shishiruyi://calendar/$key")
            }
            // A known event is moved; one that was deleted in the calendar app is written anew.
            val known = prefs.getString(PREFIX + key, null)
            if (known != null && resolver.update(event(known), values, null, null) > 0) return@withContext known
            values.put(Events.CALENDAR_ID, calendarId())
            values.put(Events.HAS_ALARM, 1)
            val id = resolver.insert(Events.CONTENT_URI, values)?.lastPathSegment ?: throw ReviewError("日历事件未能写入")
            resolver.insert(Reminders.CONTENT_URI, ContentValues().apply {
                put(Reminders.EVENT_ID, id.toLong())
                put(Reminders.MINUTES, 0)
                put(Reminders.METHOD, Reminders.METHOD_ALERT)
            })
            prefs.edit().putString(PREFIX + key, id).apply()
            id
        }
    }

    override suspend fun remove(key: String) {
        val id = prefs.getString(PREFIX + key, null) ?: return
        permitted()
        withContext(Dispatchers.IO) { resolver.delete(event(id), null, null) }
        prefs.edit().remove(PREFIX + key).apply()
    }

    private suspend fun permitted() {
        val calendar = arrayOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        if (!PermissionBroker.request(app, calendar)) throw ReviewError("没有日历权限")
    }

    private fun event(id: String) = ContentUris.withAppendedId(Events.CONTENT_URI, id.toLong())

    private fun calendarId(): Long = resolver.query(
        Calendars.CONTENT_URI, arrayOf(Calendars._ID), "${Calendars.CALENDAR_ACCESS_LEVEL} >= ?",
        arrayOf(Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null,
    )?.use { if (it.moveToFirst()) it.getLong(0) else null } ?: throw ReviewError("没有可写入的系统日历")

    private companion object {
        const val PREFIX = "calendarEvent."
    }
}
