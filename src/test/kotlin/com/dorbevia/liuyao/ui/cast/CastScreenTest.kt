/*
 * Renders CastScreen, and RevealScreen after the hand-off, under a test AppModel whose coins and
 * motion sensors are fakes. It checks what six casts save and how shaking casts a line. Sensors
 * keeps the acceleration callback the screen registers, so the test can feed it samples directly.
 * castScreen must run first in each test: it marks the app resumed, sets the shake setting and the
 * question, begins the cast and sets content that switches screens on the model's last route.
 */
package com.dorbevia.liuyao.ui.cast

import android.content.Context
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertContentDescriptionEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.int
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CoinSource
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.sys.CastMotionSource
import com.dorbevia.liuyao.sys.MotionSample
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.reveal.RevealScreen
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CastScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val services = AppServices.get(app)
    /**
     * One fake per test instance, handed to the model through launch.motion.
     */
    private val sensors = Sensors()

    // Backs: one back is 7 (yang), two 8 (yin), three 9 (moving yang), none 6 (moving yin).
    private val tosses = listOf(
        listOf(true, false, false), listOf(true, true, false), listOf(true, true, true),
        listOf(false, false, false), listOf(false, true, false), listOf(false, true, true),
    )
    /**
     * toss(index) returns the index-th entry of tosses. One back gives 7, two give 8, three give 9
     * and none gives 6, so the six tosses yield 7, 8, 9, 6, 7, 8.
     */
    private val launch = LaunchOptions(
        forceReduceMotion = true,
        coins = object : CoinSource { override fun toss(index: Int) = tosses[index] },
        motion = { sensors },
    )
    /**
     * The same fixed coin source is passed to the model directly as well as through launch.
     */
    private val model = AppModel(launch, services.prefs, RecordStore(File(app.filesDir, "casts.json")), services.engine, launch.coins!!)

    /** The cast route as AppPage shows it: CastScreen, replaced by RevealScreen after the hand-off. */
    private fun castScreen(shake: Boolean) {
        AppLifecycle.resumed = true
        model.updateSettings { it.copy(shakeToCast = shake) }
        model.question = if (shake) "要不要搬家？" else "这份工作要不要换？"
        model.begin()
        rule.setContent {
            CompositionLocalProvider(LocalModel provides model, LocalServices provides services) {
                // The content recomposes to RevealScreen as soon as the model's last route is
                // Route.reveal.
                if (model.path.lastOrNull() == Route.reveal) RevealScreen() else CastScreen()
            }
        }
        rule.waitForIdle()
    }

    @Test fun sixTapsSaveTheCoinsHexagramAndTheRevealShowsIt() {
        castScreen(shake = false)
        repeat(6) {
            rule.onNodeWithTag("cast-shell").performTouchInput { click() }
            rule.waitForIdle()
        }
        // The gathered hold, then the hand-off to the reveal and its entrance.
        rule.mainClock.advanceTimeBy(3000)
        val saved = model.records.single()
        assertEquals(listOf(7, 8, 9, 6, 7, 8), saved.values)
        assertEquals(63, saved.context["hexagram"]["number"].int)
        // After saving, the cast route has been replaced, leaving reveal as the only route.
        assertEquals(listOf(Route.reveal), model.path.toList())
        rule.onNodeWithTag("reveal-name", useUnmergedTree = true).assertContentDescriptionEquals("水火既濟")
        rule.onNodeWithTag("reveal-card").performClick()
        rule.mainClock.advanceTimeBy(1000)
        // The odd values 7 and 9 name a line 九 and the even values 8 and 6 name it 六, so 7, 8, 9,
        // 6, 7, 8 read 初九 through 上六.
        listOf("初九", "六二", "九三", "六四", "九五", "上六").forEachIndexed { i, name ->
            rule.onNodeWithTag("reveal-line-${i + 1}", useUnmergedTree = true).assertExists()
            // Within its line: the date above the card may hold the same characters (冬月初九).
            rule.onNode(hasText(name, substring = true) and hasAnyAncestor(hasTestTag("reveal-line-${i + 1}")), useUnmergedTree = true).assertExists()
        }
    }

    @Test fun shakeCastsALineOnlyWhileShakeToCastIsOn() {
        // This test accepts consent before composing; the tap test does not.
        services.consent.accept()
        castScreen(shake = true)
        val stream = sensors.acceleration!!
        // A resting sample followed by one with a sharp change on the first axis; the resulting
        // line uses the first toss, one back, and so is 7.
        rule.runOnIdle { stream(MotionSample(0.0, 0.0, 9.8, 1000.0)); stream(MotionSample(30.0, 0.0, 9.8, 1100.0)) }
        rule.waitForIdle()
        assertEquals(listOf(7), model.values.toList())
        // Turned off, then the window comes back: the same stream's shakes no longer cast.
        model.updateSettings { it.copy(shakeToCast = false) }
        // Turning resumed off and on again lets the screen react to the window leaving and
        // returning while shake is off.
        AppLifecycle.resumed = false; rule.waitForIdle(); AppLifecycle.resumed = true; rule.waitForIdle()
        rule.runOnIdle { stream(MotionSample(30.0, 0.0, 9.8, 3000.0)) }
        rule.waitForIdle()
        // Still only the first line: the sample at 3000 cast nothing.
        assertEquals(listOf(7), model.values.toList())
    }

    /**
     * Only acceleration is available: the gravity and gyro starts report false, and each stop does
     * nothing.
     */
    private class Sensors : CastMotionSource {
        var acceleration: ((MotionSample) -> Unit)? = null
        override fun startAcceleration(receive: (MotionSample) -> Unit): Boolean { acceleration = receive; return true }
        override fun stopAcceleration() {}
        override fun startGravity(receive: (MotionSample) -> Unit) = false
        override fun stopGravity() {}
        override fun startGyro(receive: (MotionSample) -> Unit) = false
        override fun stopGyro() {}
    }
}
