/*
 * Checks AppModel with a real HarmonyEngine and a RecordStore kept in casts.json under the app's
 * files directory. The cast helper drives a model through the cast screen's order of calls. The
 * tests then check what is saved, what a fresh model reads back, how a scenario change treats the
 * question, and how begin() handles a blocked question or a repeated one. Every model() shares the
 * same preferences, file and engine, so a later model sees what an earlier one wrote.
 */
package com.dorbevia.liuyao.model

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.int
import com.dorbevia.liuyao.engine.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val engine = HarmonyEngine.load(app)
    private val file = File(app.filesDir, "casts.json")
    /**
     * A new AppModel on each call over the same store file, which is how a reload is imitated.
     */
    private fun model() = AppModel(LaunchOptions(), app.getSharedPreferences("liuyao", 0), RecordStore(file), engine)

    @After fun close() = engine.close()

    /** The cast as the cast screen runs it: begin, six tossed values, saveCast. */
    private fun AppModel.cast(text: String) {
        question = text
        begin()
        // Each sampled toss becomes a line value through the engine's coinsToValue, so the six
        // values are whatever the engine maps them to.
        val values = sampleTosses(true).map { engine.required("engine/cast", "coinsToValue", listOf(it)).int }
        // firstToss is set and the values are added before saveCast, so the saved record carries
        // both.
        firstToss = System.currentTimeMillis(); values.forEach { this.values.add(it) }
        saveCast()
    }

    @Test fun fullCastIsSavedWithItsContextAndSurvivesAReload() {
        val model = model()
        model.cast("这份工作要不要换？")
        assertEquals(listOf(Route.cast), model.path.toList())
        val saved = model.current!!
        assertEquals(1, model.pendingRevealOrdinal)
        // A second model reading the same file must hold exactly one record; single() throws on
        // zero or several.
        val reloaded = model().records.single()
        assertEquals(saved, reloaded)
        assertEquals("这份工作要不要换？", reloaded.questionText)
        assertEquals(6, reloaded.values.size)
        assertTrue(reloaded.name(false).isNotEmpty() && reloaded.category.isNotEmpty())
        assertTrue(reloaded.context["hexagram"]["number"].int in 1..64)
        // Another scenario keeps the question's own words.
        model.selectScenario(saved.id, "事业", "跳槽")
        assertEquals("这份工作要不要换？", model.current!!.context["question"]["text"].text)
        assertEquals("跳槽", model.current!!.context["question"]["subcategory"].text)
    }

    @Test fun beginRefusesABlockedQuestionAndReopensASameDayDuplicate() {
        val model = model()
        model.question = "下周彩票中奖号码是多少"
        model.begin()
        assertTrue(model.error.startsWith("这一问，卦不答"))
        assertTrue(model.path.isEmpty())

        model.cast("这份工作要不要换？")
        val first = model.currentId
        // Clearing the path and the current selection returns the model to its start, so the
        // second begin() runs from scratch.
        model.setPath(emptyList()); model.selectCurrent("")
        model.question = "这份工作要不要换？"
        model.begin()
        // No second record is made; begin() points currentId back at the first cast's record.
        assertEquals(first, model.currentId)
        assertEquals("这一问今天已有一卦，可以去卦例继续看。", model.error)
        assertTrue(model.path.isEmpty())
        assertEquals(1, model.records.size)
    }
}
