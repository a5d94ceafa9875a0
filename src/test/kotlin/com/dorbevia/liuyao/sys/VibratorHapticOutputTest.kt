/*
 * Plays haptic pattern files through VibratorHapticOutput on Robolectric's shadow vibrator and
 * checks which path it took. When the vibrator reports primitive support, the file plays as
 * clicks. Otherwise it plays a counted fallback pulse.
 */
package com.dorbevia.liuyao.sys

import android.content.Context
import android.os.Vibrator
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VibratorHapticOutputTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val vibrator: Vibrator = context.getSystemService(VibratorManager::class.java)!!.defaultVibrator

    @Test fun tossFilePlaysItsTransientsAsClicks() {
        shadowOf(vibrator).setSupportedPrimitives(listOf(1))
        val output = VibratorHapticOutput(context)
        output.pattern("haptics/toss.json")
        // Delays of the clicks in play order; the first click plays at once.
        assertEquals(listOf(0, 80, 70), shadowOf(vibrator).primitiveSegmentsInPrimitiveEffects!!.map { it.delay })
        assertEquals(0, output.fallbacks)
    }

    @Test fun withoutPrimitivesOrAmplitudeTheFilePlaysTheFallbackPulse() {
        val output = VibratorHapticOutput(context)
        output.pattern("haptics/charge.json")
        assertEquals(1, output.fallbacks)
        // With no primitives declared, the single fallback pulse lasts 18 ms.
        assertEquals(18L, shadowOf(vibrator).milliseconds)
    }
}
