/*
 * Turns a WidgetState into what one widget face shows and decides when that face must next change.
 * data prefers the oldest overdue reminder on wide widgets and otherwise shows the day's letter
 * from DailyLetter. nextRefresh gives the alarm time WidgetBridge.schedule uses, and link builds
 * the deep links that WidgetBridge.open parses.
 */
package com.dorbevia.liuyao.widget

import android.net.Uri
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.model.HistoryPresentation
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object WidgetContent {
    fun data(state: WidgetState, at: Long, wide: Boolean, engine: HarmonyEngine): WidgetFaceData {
        // Narrow widgets never show reminders. Among reminders due at or before at, the earliest
        // dueAt wins, and ties go to the earlier createdAt.
        val reminder = if (wide) state.reminders.filter { it.dueAt <= at }.sortedWith(compareBy<WidgetReminder> { it.dueAt }.thenBy { it.createdAt }).firstOrNull() else null
        if (reminder != null) {
            return WidgetFaceData("回看这件事", reminder.name, "${label(reminder.createdAt, state.lunarTime, engine)}那一卦，后来怎么样了？", label(reminder.dueAt, state.lunarTime, engine), reminder.values, reminder.id)
        }
        val letter = DailyLetter(engine, state.tradNames, at)
        return WidgetFaceData(
            "今日一封",
            letter.name,
            "${getText(get(get(letter.hex, "upper"), "symbol"))}在上，${getText(get(get(letter.hex, "lower"), "symbol"))}在下。",
            letter.lunarDate,
            letter.values,
        )
    }

    fun nextRefresh(state: WidgetState, now: Long): Long {
        val nextLetter = DailyLetter.nextPublication(now)
        // Reminders due at or before now are excluded. With now=100 and nextLetter=500, due times
        // 50, 300 and 700 leave only 300, so the result is 300.
        val nextReminder = state.reminders.map { it.dueAt }.filter { it in (now + 1)..nextLetter }
        // nextLetter is always in the list, so min() never sees an empty list.
        return (nextReminder + nextLetter).min()
    }

    fun link(id: String = "", outcome: String = "progress"): Uri =
        // 无记录 id 时打开今日一封，否则打开该记录的回看入口。
        if (id.isEmpty()) Uri.parse("shishiruyi://letter")
        else Uri.Builder().scheme("shishiruyi").authority("review")
            .appendQueryParameter("id", id).appendQueryParameter("outcome", outcome).build()

    /**
     * Lunar mode joins the engine's month and day texts; otherwise the Gregorian form is like
     * "3月5日".
     */
    private fun label(ms: Long, lunar: Boolean, engine: HarmonyEngine): String =
        if (lunar) HistoryPresentation.lunar(ms, engine).let { "${getText(get(it, "month"))}${getText(get(it, "day"))}" }
        else SimpleDateFormat("M月d日", Locale.CHINA).format(Date(ms))
}
