/*
 * Drives AppDialogHost and DailyQuotaNote under Robolectric, using the app's own services and a
 * fresh AppModel supplied through LocalModel and LocalServices. In the dialog tests, a panel is
 * raised on the model after the first composition. The test then acts on the rendered dialog
 * through its test tags and checks the callback count and that the panel has left the tree. Both
 * dialog tests set AppLifecycle.resumed to true before composing the host.
 */
package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.Panel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DialogHostTest {
    @get:Rule val rule = createComposeRule()
    private val services = AppServices.get(ApplicationProvider.getApplicationContext())
    private val model = AppModel(LaunchOptions(), services.prefs, services.store, services.engine)

    /**
     * Wraps any content in the two composition locals so the composables under test read this
     * test's model and services; the compose rule accepts setContent once per test, so each test
     * calls show once.
     */
    private fun show(content: @Composable () -> Unit) = rule.setContent {
        CompositionLocalProvider(LocalModel provides model, LocalServices provides services, content = content)
    }

    @Test fun panelFromTheModelShowsAndConfirmsOnce() {
        AppLifecycle.resumed = true
        var runs = 0
        show { AppDialogHost(model) }
        // The panel is raised inside runOnIdle, so the state change happens on the UI thread after
        // the host has composed; the onConfirm counter lets the test check how many times
        // accepting runs it.
        rule.runOnIdle { model.showPanel(Panel("删除这一卦？", "无法恢复。", confirm = "删除", cancel = "保留", onConfirm = { runs++ })) }
        rule.onNodeWithText("删除这一卦？").assertIsDisplayed()
        rule.onNodeWithText("保留").assertIsDisplayed()
        rule.onNodeWithTag("dialog-accept").performClick()
        rule.waitForIdle()
        // Exactly one run: a second call of onConfirm after the single click would make this 2.
        assertEquals(1, runs)
        rule.onNodeWithText("删除这一卦？").assertDoesNotExist()
    }

    @Test fun draggingTheGripDownClosesTheSheet() {
        AppLifecycle.resumed = true
        show { AppDialogHost(model) }
        rule.runOnIdle { model.showPanel(Panel("删除这一卦？", "无法恢复。", confirm = "删除", cancel = "保留", onConfirm = {})) }
        // As a finger drags, each move is shorter than the touch slop.
        rule.onNodeWithTag("dialog-panel-grip").performTouchInput { swipeDown(centerY, centerY + 600f, durationMillis = 3000) }
        // The drag moves 600 px over 3000 ms; once all its moves have been delivered, the sheet is
        // expected to be gone.
        rule.waitForIdle()
        rule.onNodeWithText("删除这一卦？").assertDoesNotExist()
    }

    @Test fun quotaNoteShowsTheStoreLabel() {
        show { DailyQuotaNote() }
        // Matching by substring means the note's content description only has to contain the quota
        // store's label, not equal it.
        rule.onNodeWithTag("daily-quota-note").assert(hasContentDescription(services.quota.label(), substring = true))
    }
}
