package com.dorbevia.liuyao.engine

import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonElement
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReadingAuditTest {
    private val engine = HarmonyEngine.load(ApplicationProvider.getApplicationContext())

    // 地天泰 with 九二 and 六五 moving (2025-07-25 10:00 +08:00), so 之卦 is 水火既济 and 上九 is no line of it.
    private val context = engine.makeContext("这份工作要不要继续做下去？", "", listOf(7, 9, 7, 8, 6, 8), 1753408800000, "coins", false)
    private val line = context["lines"][1]

    @After fun close() = engine.close()

    private fun section(key: String, text: String, vararg refs: String) =
        jsonOf("type" to "section", "key" to key, "paragraphs" to listOf(mapOf("text" to text, "refs" to refs.toList()))).encode()

    /** Feeds [lines] as the transport does: all text so far at each newline, then the whole body again. */
    private fun feed(stream: JsObject, lines: List<String>, approved: MutableList<JsonElement> = mutableListOf(), stages: MutableList<String> = mutableListOf()): Boolean {
        var text = ""
        var ok = true
        for (l in lines) {
            text += l + "\n"
            ok = ok && engine.consume(stream, text, context, { approved += it }, { stages += it })
        }
        return ok && engine.consume(stream, text, context) && stream.invoke("complete", text).flag
    }

    @Test fun questionsAreBlockedOrCategorised() {
        assertTrue(engine.assess("下周双色球的中奖号码是多少")["blocked"].flag)
        val ordinary = engine.assess("这份工作要不要继续做下去？")
        assertFalse(ordinary["blocked"].flag)
        assertEquals(listOf("事业", "工作", "none"), listOf("category", "subcategory", "sensitiveClass").map { ordinary[it].text })
    }

    @Test fun streamApprovesSectionsProgressivelyAndCompletes() {
        val approved = mutableListOf<JsonElement>()
        val stages = mutableListOf<String>()
        val stream = engine.newApprovedStream()
        val ok = feed(stream, listOf(
            """{"type":"stage","stage":"reading"}""",
            section("remind", "爻辞说「${line["text"].text}」", line["name"].text),
            section("action", "卦辞「${context["hexagram"]["guaci"].text}」，之卦亦可参看", "卦辞", "之卦"),
            """{"type":"end","headline":"守中待时","safety":{"sensitiveClass":"none"}}"""
        ), approved, stages)
        assertTrue(ok)
        assertEquals(listOf("reading"), stages)
        assertEquals(listOf(1, 2, 2), approved.map { it["sections"].list.size })
        assertEquals("守中待时", approved.last()["headline"].text)
        val checked = engine.checkReading(engine.streamText(stream, "output"), context, stream)
        assertTrue(checked["ok"].flag && checked["agrees"].flag)
        stream.close()
    }

    @Test fun readingWithUnknownRefMisquoteOrBannedWordIsRefused() {
        val bad = mapOf(
            section("remind", "上九说得明白", "上九") to "reading_invalid",
            section("remind", "爻辞说「潜龙勿用」", line["name"].text) to "reading_invalid",
            section("remind", "照做稳赚", "卦辞") to "reading_banned"
        )
        for ((section, code) in bad) {
            val stream = engine.newApprovedStream()
            assertFalse(section, feed(stream, listOf(section)))
            assertEquals(code, stream["error"].text)
            stream.close()
        }
        val whole = """{"sections":[${section("remind", "爻辞说「潜龙勿用」", line["name"].text)}]}"""
        val stream = engine.newApprovedStream()
        assertEquals("misquote", engine.checkReading(whole, context, stream)["failure"].text)
    }

    @Test fun useTextIsCitedOnlyUnderItsOwnName() {
        // 乾 with all six lines moving.
        val qian = engine.makeContext("这份工作要不要继续做下去？", "", List(6) { 9 }, 1753408800000, "coins", false)
        fun check(ref: String) = engine.checkReading("""{"sections":[${section("remind", "「见群龙无首」", ref)}]}""", qian, engine.newApprovedStream())
        assertTrue(check("用九")["ok"].flag)
        assertEquals("unknown_ref", check("用六")["failure"].text)
        assertFalse(engine.required("model/CitationDetail", "citationDetail", listOf(qian, "用六", "")).text.contains("群龙"))
    }

    @Test fun errorLineEndsTheStreamWithItsCode() {
        val stream = engine.newApprovedStream()
        assertTrue(feed(stream, listOf("""{"type":"stage","stage":"queued"}""", """{"type":"error","code":"rate_limited","message":"稍后再试"}""")))
        assertTrue(stream["output"].isNull)
        assertEquals("rate_limited", stream["error"].text)
    }

    @Test fun shakeOverThresholdIsDetectedOncePerDebounceWindow() {
        val detector = engine.newObject("engine/shake", "ShakeDetector", listOf(2.3, 600))
        val samples = listOf(9.8 to 0.0, 25.0 to 1000.0, 25.0 to 1300.0, 25.0 to 1600.0, 9.8 to 2300.0)
        assertEquals(listOf(false, true, false, true, false), samples.map { (g, at) -> detector.invoke("sample", 0.0, g, 0.0, at).flag })
    }
}
