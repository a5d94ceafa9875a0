/*
 * Checks that LetterScreen shows the DailyLetter name for the model's clock and switches to the
 * next one when the clock reaches 07:00 on 10 March 2025. clockNow is moved by hand, and each
 * expected name comes from a DailyLetter built with the same engine and time. The test also reads
 * settings.letterReadDay to see which day the screen recorded as read.
 */
package com.dorbevia.liuyao.ui.letter

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LetterScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun theLetterShowsTheDaysHexagramAndTurnsOverAt7() {
        val services = AppServices.get(ApplicationProvider.getApplicationContext<Application>())
        val model = AppModel(LaunchOptions(), services.prefs, services.store, services.engine)
        // clear() resets every field first, so this is exactly 07:00:00.000 local time on 10 March
        // 2025.
        val seven = Calendar.getInstance().apply { clear(); set(2025, Calendar.MARCH, 10, 7, 0) }.timeInMillis
        // One minute before seven still belongs to the previous day, as the read day 2025-03-09
        // asserted below shows.
        model.clockNow = seven - 60_000
        AppLifecycle.foreground = true
        compose.setContent {
            CompositionLocalProvider(LocalModel provides model, LocalServices provides services) { LetterScreen() }
        }
        val before = DailyLetter(services.engine, true, seven - 60_000).name
        compose.onNodeWithText(before).assertExists()
        assertEquals("2025-03-09", model.settings.letterReadDay)

        model.clockNow = seven
        val after = DailyLetter(services.engine, true, seven).name
        // The two names must differ, or the assertions below could not show the switch.
        assertNotEquals(before, after)
        compose.onNodeWithText(after).assertExists()
        compose.onNodeWithText(before).assertDoesNotExist()
        assertEquals("2025-03-10", model.settings.letterReadDay)
    }
}
