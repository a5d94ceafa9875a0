package com.dorbevia.liuyao.engine

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HarmonyEngineTest {
    private val engine = HarmonyEngine.load(ApplicationProvider.getApplicationContext())

    @After fun close() = engine.close()

    @Test fun modulesAndObjectsCrossTheBridge() {
        assertEquals(0.5012, engine.required("engine/hapticbudget", "dbToGain", listOf(-6)).double, 1e-3)
        val budget = engine.newObject("engine/hapticbudget", "HapticBudget", listOf(300, 4))
        assertTrue(budget.invoke("allow", 1000.0).flag)
        assertFalse("a second pulse within 300 ms is refused", budget.invoke("allow", 1100.0).flag)
        budget["keyboardShown"] = true
        assertTrue(budget["keyboardShown"].flag)
        budget.close()
    }

    @Test fun scriptErrorsArriveAsEngineException() {
        val budget = engine.newObject("engine/hapticbudget", "HapticBudget", listOf(300, 4))
        try {
            budget["keyboardShown"] = "yes"
            fail("an invalid value must throw")
        } catch (error: EngineException) {
            assertTrue(error.message!!.isNotEmpty())
        }
        try {
            engine.call("engine/nothere", "f")
            fail("an unknown module must throw")
        } catch (error: EngineException) {
            assertTrue(error.message!!.contains("engine/nothere"))
        }
    }
}
