/*
 * Keeps each cast record's review reminder in step with a calendar entry keyed "review:<id>".
 * Every public method runs under one Mutex, so calls on the same instance never interleave. Each
 * method reads the record, changes the calendar, then writes the model. changeDate and receipt
 * undo their calendar step when the model write throws.
 */
package com.dorbevia.liuyao.sys

import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.commitReceipt
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReviewService(private val model: AppModel, private val calendar: ReviewCalendar) {
    private val queue = Mutex()

    /**
     * A day at or before now is rejected once mapped to 20:00. With reminders on, the entry is
     * written. Otherwise any existing entry is removed and the stored event id becomes null.
     */
    suspend fun changeDate(id: String, dayMs: Long, now: Long = System.currentTimeMillis()) = queue.withLock {
        val previous = model.record(id)
        val time = reviewTime(dayMs)
        if (time <= now) throw ReviewError("请选择之后的日期")

        val eventId = if (model.settings.reminderOn) {
            calendar.put("review:$id", time)
        } else if (previous.calendarEventId != null) {
            calendar.remove("review:$id"); null
        } else null

        try {
            // The "waiting" status marks a review that still needs a receipt; cancel turns it back
            // to "none".
            model.update(model.record(id).copy(remindAt = time, calendarEventId = eventId, receiptStatus = "waiting"))
        } catch (error: Exception) {
            // Bring the calendar back in line with the unchanged record.
            val oldTime = previous.remindAt
            // Restores the old entry at its old time, or removes the one just added. The failure
            // is then reported as a ReviewError.
            if (previous.calendarEventId != null && oldTime != null) calendar.put("review:$id", oldTime)
            else if (eventId != null) calendar.remove("review:$id")
            throw ReviewError("日期未能保存，请重试")
        }

        model.reminderWarning = (
            if (model.settings.reminderOn) "已写入系统日历。实际通知取决于系统日历的通知设置。"
            else "复盘日期仅保存在应用内；可在「我的」开启日历复盘提醒后，重新选择日期。"
        )
    }

    suspend fun cancel(id: String) = queue.withLock {
        val record = model.record(id)
        if (record.calendarEventId != null) calendar.remove("review:$id")
        // Only a "waiting" status falls back to "none"; any other receipt status is kept.
        model.update(record.copy(remindAt = null, calendarEventId = null, receiptStatus = if (record.receiptStatus == "waiting") "none" else record.receiptStatus))
    }

    suspend fun receipt(id: String, outcome: String, note: String) = queue.withLock {
        val record = model.record(id)
        if (record.calendarEventId != null) calendar.remove("review:$id")
        try {
            model.commitReceipt(id, outcome, note)
        } catch (error: Exception) {
            // Put a still-pending reminder back if the receipt could not be stored.
            val reminder = record.remindAt
            // The old reminder is re-added only if it still lies in the future.
            if (record.calendarEventId != null && reminder != null && reminder > System.currentTimeMillis()) {
                calendar.put("review:$id", reminder)
            }
            throw error
        }
    }

    suspend fun applySetting() = queue.withLock {
        // Turning reminders on adds nothing here; entries appear only when a date is chosen again.
        if (model.settings.reminderOn) return@withLock
        for (record in model.records.toList()) if (record.calendarEventId != null) {
            calendar.remove("review:${record.id}")
            model.update(model.record(record.id).copy(calendarEventId = null))
        }
    }

    suspend fun delete(id: String) = queue.withLock {
        val record = model.record(id)
        if (record.calendarEventId != null) calendar.remove("review:$id")
        model.remove(id)
    }

    companion object {
        // Reviews are scheduled for 20:00 on the chosen day.
        fun reviewTime(dayMs: Long, zone: TimeZone = TimeZone.getDefault()): Long =
            Calendar.getInstance(zone).apply {
                // Any instant in a day maps to 20:00 of that day in the zone. Both 09:15 and 23:30
                // map to 20:00 on the same day, even though 23:30 is later.
                timeInMillis = dayMs
                set(Calendar.HOUR_OF_DAY, 20)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.timeInMillis

        /**
         * Adding days rolls across month ends; for example, 31 January plus 3 days gives 3
         * February.
         */
        fun addDays(now: Long, days: Int): Long = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_MONTH, days) }.timeInMillis
    }
}
