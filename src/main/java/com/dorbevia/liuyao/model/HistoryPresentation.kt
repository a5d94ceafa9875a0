/*
 * Turns saved cast records into display text for the history and reminder screens: category
 * filters, month groups, hexagram titles, detail lines, a yearly summary and receipt dates. Lunar
 * values come from the engine's "engine/calendar" lunarOf call on engine.civil of the timestamp.
 * Solar values come from Locale.CHINA date formatters. The due and hasReceipt checks feed the
 * counts in summary.
 */
package com.dorbevia.liuyao.model

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getInt
import com.dorbevia.liuyao.engine.getText
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonElement

/** Presentation helpers for the history and reminder center. */
object HistoryPresentation {
    fun categories(records: List<CastRecord>): List<String> =
        buildList {
            // "全部" always comes first and is also the value that months treats as no filter.
            add("全部")
            // Here "this" is the list being built, so categories keep first-seen order and each
            // appears once.
            records.forEach { if (it.category !in this) add(it.category) }
        }

    fun due(record: CastRecord, now: Long): Boolean =
        record.remindAt != null && record.receiptStatus == "waiting" && record.remindAt!! > 0L && now >= record.remindAt!!

    fun hasReceipt(record: CastRecord): Boolean = (record.receiptAt ?: 0L) > 0L

    fun lunar(epochMs: Long, engine: HarmonyEngine): JsonElement =
        engine.required("engine/calendar", "lunarOf", listOf(engine.civil(epochMs)))

    fun months(records: List<CastRecord>, category: String, lunarTime: Boolean, engine: HarmonyEngine): List<HistoryMonth> {
        val result = mutableListOf<HistoryMonth>()
        records.forEach { record ->
            if (category == "全部" || record.category == category) {
                val lunarDate = lunar(record.createdAt, engine)
                val title = if (lunarTime) lunarDate.get("month").getText() else solarMonth(record.createdAt)
                /**
                 * Lunar ids put the year first, so the same lunar month in different years forms
                 * separate groups.
                 */
                val id = if (lunarTime) lunarDate.get("year").getText() + title else solarMonth(record.createdAt)
                val last = result.lastOrNull()
                /**
                 * Only the last group is compared, so records merge only when they are next to
                 * each other. A month that shows up again after another month starts a new group.
                 */
                if (last?.id == id) {
                    result[result.lastIndex] = last.copy(records = last.records + record)
                } else {
                    result += HistoryMonth(id, title, listOf(record))
                }
            }
        }
        return result
    }

    fun title(record: CastRecord, trad: Boolean, engine: HarmonyEngine): String {
        val key = if (trad) "nameTrad" else "nameSimp"
        val original = engine.required("engine/hexagram", "hexagramByNumber", listOf(record.context.get("hexagram").get("number").getInt()))
            .get(key).getText()
        val changed = record.context.get("hexagram").get("changed").get("number").getInt()
        // A changed number of zero or less adds no arrow, so only the original name is shown.
        val final = if (changed > 0) " → " + engine.required("engine/hexagram", "hexagramByNumber", listOf(changed)).get(key).getText() else ""
        return original + final
    }

    fun detail(record: CastRecord, lunarTime: Boolean, engine: HarmonyEngine): String {
        val lunarDate = engine.required("engine/calendar", "lunarOf", listOf(engine.civil(record.createdAt)))
        val date = if (lunarTime) lunarDate.get("day").getText() + " · " + lunarDate.get("hour").getText() else solarDate(record.createdAt)
        val moving = engine.required("engine/format", "movingSummary", listOf(record.context)).getText()
        // The follow-up count out of three is shown only once the reading is done.
        val followup = if (record.readingStatus == "done") "追问 ${record.followups.size}/3" else "待解"
        return "$date · $moving · $followup"
    }

    fun summary(records: List<CastRecord>, now: Long, engine: HarmonyEngine): String {
        val year = engine.required("engine/calendar", "lunarOf", listOf(engine.civil(now))).get("year").getText()
        return if (records.isEmpty()) "$year · 尚无卦例"
            else "$year · 待复盘 ${records.count { due(it, now) }} · 已记录 ${records.count(::hasReceipt)}"
    }

    fun receiptDate(epochMs: Long, lunarTime: Boolean, engine: HarmonyEngine): String {
        val lunarDate = engine.required("engine/calendar", "lunarOf", listOf(engine.civil(epochMs)))
        return if (lunarTime) lunarDate.get("month").getText() + lunarDate.get("day").getText()
            else SimpleDateFormat("M月d日", Locale.CHINA).format(Date(epochMs))
    }

    fun solarMonth(epochMs: Long): String =
        SimpleDateFormat("yyyy年M月", Locale.CHINA).format(Date(epochMs))

    fun solarDate(epochMs: Long): String =
        DateFormat.getDateInstance(DateFormat.SHORT, Locale.CHINA).format(Date(epochMs))
}
