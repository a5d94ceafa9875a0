package com.dorbevia.liuyao.engine

import androidx.test.core.app.ApplicationProvider
import java.time.OffsetDateTime
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CastContextTest {
    private val engine = HarmonyEngine.load(ApplicationProvider.getApplicationContext())
    private val zone = TimeZone.getDefault()
    private val shanghai = TimeZone.getTimeZone("Asia/Shanghai")

    @Before fun setZone() = TimeZone.setDefault(shanghai)

    @After fun close() {
        TimeZone.setDefault(zone)
        engine.close()
    }

    private fun at(time: String) = OffsetDateTime.parse(time).toInstant().toEpochMilli()
    private fun format(function: String, vararg args: Any?) = engine.call("engine/format", function, args.toList()).text
    private fun cast(values: List<Int>, time: String = "2025-07-25T10:00+08:00") =
        engine.makeContext("这份工作要不要继续做下去？", "", values, at(time), "coins", false)

    @Test fun castGivesHexagramChangedHexagramMovingLinesAndStemBranches() {
        // 地天泰 (坤宫三世) with 九二 and 六五 moving becomes 水火既济; cast in a 乙未 day, 巳 hour.
        val ctx = cast(listOf(7, 9, 7, 8, 6, 8))
        val lines = ctx["lines"].list
        assertEquals("地天泰", format("contextHexName", ctx, false))
        assertEquals("水火既濟", format("contextChangedName", ctx, true))
        assertEquals("九二、六五动", format("movingSummary", ctx))
        assertEquals(listOf("妻财甲子水", "官鬼甲寅木", "兄弟甲辰土", "兄弟癸丑土", "妻财癸亥水", "子孙癸酉金"), lines.map { format("lineNajiaLabel", it) })
        assertEquals(listOf("兄弟己丑土", "兄弟戊戌土"), lines.filter { it["moving"].flag }.map { format("lineNajiaLabel", it["changed"]) })
        assertEquals(listOf("", "", "世", "", "", "应"), lines.map { it["role"].text })
        assertEquals("乙巳年 癸未月 乙未日 辛巳时 · 旬空辰巳 · 坤宫", format("paipanHeadline", ctx))
        val still = cast(listOf(7, 7, 7, 7, 7, 7))
        assertEquals(listOf("乾为天", "", "六爻安静"), listOf(format("contextHexName", still, false), format("contextChangedName", still, false), format("movingSummary", still)))
    }

    @Test fun letterDayTurnsAtSevenOnTheLunarCalendar() {
        // The calls DailyLetter makes: the letter day's opening, read as civil time, then its lunar date.
        fun letter(time: String): String {
            val serial = engine.call("engine/letterday", "letterDaySerial", listOf(at(time).toDouble(), 480, 7)).int
            val civil = engine.call("engine/calendar", "civilOf", listOf(engine.call("engine/letterday", "letterCivilTime", listOf(serial, 7)), 0))
            val lunar = engine.call("engine/calendar", "lunarOf", listOf(civil))
            return "${civil["day"].int} ${lunar["year"].text}${lunar["month"].text}${lunar["day"].text} ${engine.call("engine/calendar", "ganzhiOf", listOf(civil))["month"].text}"
        }
        assertEquals("24 乙巳年六月三十 癸未", letter("2025-07-25T06:59+08:00"))
        assertEquals("25 乙巳年闰六月初一 癸未", letter("2025-07-25T07:00+08:00"))
        assertEquals("23 乙巳年七月初一 甲申", letter("2025-08-23T07:00+08:00"))
        // The month pillar turns at 立春 (22:10 that day), not at the lunar new year.
        assertEquals("3 乙巳年正月初六 丁丑", letter("2025-02-03T07:00+08:00"))
    }

    @Test fun badCastInputThrowsEngineException() {
        for ((values, time) in listOf(listOf(7, 8, 9) to "2025-07-25T10:00+08:00", listOf(7, 7, 7, 7, 7, 7) to "2150-01-01T10:00+08:00")) {
            try {
                cast(values, time)
                fail("$values at $time must throw")
            } catch (error: EngineException) {
                assertTrue(error.message!!.endsWith("无法排盘。"))
            }
        }
    }
}
