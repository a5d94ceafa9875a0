/*
 * Derives one day's hexagram reading through engine calls keyed to a fixed local hour. The
 * constructor turns the time and zone offset into a day serial and picks the hexagram and classic
 * from it. It then formats names, lunar and ganzhi text and a date key from that civil day.
 */
package com.dorbevia.liuyao.model

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.int
import com.dorbevia.liuyao.engine.text

import java.util.Calendar
import java.util.TimeZone

import kotlinx.serialization.json.JsonElement

class DailyLetter(engine: HarmonyEngine, trad: Boolean, now: Long = System.currentTimeMillis(), zone: TimeZone = TimeZone.getDefault()) {
    val hex: JsonElement; val classic: JsonElement; val name: String; val shortName: String
    val lunarDate: String; val ganzhiLine: String; val ordinal: String; val dayKey: String
    init {
        // The zone offset is passed in minutes, so UTC+8 gives 480.
        val serial = engine.required("engine/letterday", "letterDaySerial", listOf(now.toDouble(), zone.getOffset(now) / 60000, LETTER_HOUR)).int
        val hour = engine.required("engine/letterday", "letterCivilTime", listOf(serial, LETTER_HOUR))
        val civil = engine.required("engine/calendar", "civilOf", listOf(hour, 0))
        // The double modulo keeps negative serials in 1..64: serial -1 gives 64, and serial 64
        // gives 1.
        hex = engine.required("engine/hexagram", "hexagramByNumber", listOf(((serial % 64) + 64) % 64 + 1))
        classic = engine.required("engine/classics", "classicByNumber", listOf(hex["number"].int))
        name = hex[if (trad) "nameTrad" else "nameSimp"].text
        shortName = engine.required("engine/format", "hexShortName", listOf(name)).text
        val lunar = engine.required("engine/calendar", "lunarOf", listOf(civil)); val ganzhi = engine.required("engine/calendar", "ganzhiOf", listOf(civil))
        lunarDate = "${lunar["month"].text}${lunar["day"].text}"; ganzhiLine = "${lunar["year"].text} · ${ganzhi["month"].text}月 · 今日读一卦"
        ordinal = engine.required("engine/format", "hexOrdinalLabel", listOf(hex["number"].int, name)).text
        dayKey = "%04d-%02d-%02d".format(civil["year"].int, civil["month"].int, civil["day"].int)
    }
    /**
     * Maps each code character to 7 for '1' and 8 otherwise, so "101" yields 7, 8, 7.
     */
    val values get() = hex["code"].text.map { if (it == '1') 7 else 8 }
    companion object {
        private const val LETTER_HOUR = 7
        fun nextPublication(after: Long, zone: TimeZone = TimeZone.getDefault()): Long = Calendar.getInstance(zone).apply {
            timeInMillis = after; set(Calendar.HOUR_OF_DAY, LETTER_HOUR); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            // Because the test uses <=, an input exactly at the publication hour returns that hour
            // on the following day.
            if (timeInMillis <= after) add(Calendar.DATE, 1)
        }.timeInMillis
    }
}
