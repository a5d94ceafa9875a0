package com.dorbevia.liuyao.ui

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.MainActivity
import com.dorbevia.liuyao.R
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.start.Host
import com.dorbevia.liuyao.widget.LetterWidget
import com.dorbevia.liuyao.widget.WidgetContent
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app from MainActivity, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val server = Host.start(app, pauseMs = 0)
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java))

    @After fun close() = Host.stop(server)

    private fun tag(tag: String) = compose.onNodeWithTag(tag)

    private fun start() {
        activity.setup()
        tag("consent-accept").performClick()
    }

    @Test fun firstStartShowsTheConsentGateAndAcceptingShowsTheAskTab() {
        activity.setup()
        tag("consent-gate").assertExists()
        tag("home-begin").assertDoesNotExist()
        tag("consent-accept").performClick()
        tag("consent-gate").assertDoesNotExist()
        tag("home-begin").assertExists()
    }

    @Test fun aBlockedQuestionShowsItsMessage() {
        start()
        tag("home-question").performTextInput("怎样才能作弊不被发现？")
        tag("home-begin").performClick()
        tag("home-error").assertTextContains("这一问，卦不答", substring = true)
        tag("home-begin").assertExists()
    }

    @Test fun aWidgetLinkOpensTheLetter() {
        start()
        activity.newIntent(Intent(Intent.ACTION_VIEW, WidgetContent.link(), app, MainActivity::class.java))
        tag("page-letter").assertExists()
    }

    @Test fun theWideWidgetShowsADueReminderWithItsTwoOutcomeButtons() {
        val engine = HarmonyEngine.load(app)
        AppModel(LaunchOptions(), app.getSharedPreferences("liuyao", 0), RecordStore(File(app.filesDir, "casts.json")), engine).run {
            question = "这次调岗，我该主动争取吗？"
            begin()
            firstToss = System.currentTimeMillis(); values.addAll(listOf(7, 8, 9, 6, 7, 8))
            saveCast()
            update(current!!.copy(remindAt = System.currentTimeMillis() - 1000, receiptStatus = "waiting"))
        }
        engine.close()
        start()
        compose.waitForIdle()
        // No widget placed: the refresh alarm stays off. Placed: it is set for the next letter.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertNull(alarms.peekNextScheduledAlarm())
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(LetterWidget::class.java, R.layout.widget_small)
        assertEquals(DailyLetter.nextPublication(System.currentTimeMillis()), alarms.peekNextScheduledAlarm()!!.triggerAtMs)
        // Widened by the launcher.
        LetterWidget().onAppWidgetOptionsChanged(app, manager, id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 352); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 176)
        })
        val face = shadowOf(manager).getViewFor(id)
        val view = { id: Int -> face.findViewById<View>(id)!! }
        assertEquals("回看这件事", view(R.id.widget_title).contentDescription)
        assertEquals(View.VISIBLE, view(R.id.widget_due_actions).visibility)
        for ((id, label, outcome) in listOf(Triple(R.id.widget_progress, "有进展", "progress"), Triple(R.id.widget_unchanged, "没变化", "unchanged"))) {
            val button = view(id)
            assertEquals(label, button.contentDescription)
            button.performClick()
            assertEquals(outcome, shadowOf(app as Application).nextStartedActivity.data!!.getQueryParameter("outcome"))
        }
    }
}
