/*
 * Launches MainActivity through a Robolectric activity controller and drives its Compose UI by
 * test tags, with a server from Host running for each test until close stops it. Time moves
 * through Host.pass, which lets the clock and the server advance together, so flows that wait on
 * animations or replies pass fixed amounts. start sets the activity up and accepts the consent
 * gate. saved writes a cast to the same preferences and casts.json the activity reads, and must
 * run before start so the record exists at launch. Deep links reach the running activity through
 * newIntent.
 */
package com.dorbevia.liuyao.ui

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.MainActivity
import com.dorbevia.liuyao.R
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.start.Host
import com.dorbevia.liuyao.widget.LetterWidget
import com.dorbevia.liuyao.widget.WidgetContent
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.After
import com.dorbevia.liuyao.theme.AppColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app from MainActivity on a phone-sized screen, against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp")
class MainActivityTest {
    /**
     * An empty rule, because the activity comes from the Robolectric controller rather than from
     * the rule.
     */
    @get:Rule val compose = createEmptyComposeRule(Dispatchers.Main)
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Started per instance with no pauses, so each test talks to its own server.
     */
    private val server = Host.start(app, pauseMs = 0)
    private val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java))

    @After fun close() {
        activity.pause().stop().destroy()
        Host.stop(server)
    }

    private fun tag(tag: String) = compose.onNodeWithTag(tag)

    /** The node once it shows, letting time pass for animations and the server meanwhile (10 s at most). */
    private fun awaitTag(tag: String): SemanticsNodeInteraction {
        // At most 50 rounds of 200 ms, or 10 s. The node is returned even if it never appeared,
        // and the caller's action then fails on it.
        repeat(50) { if (compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()) Host.pass(compose, 200) }
        return tag(tag)
    }

    private fun start() {
        activity.setup()
        tag("consent-accept").performClick()
        // 500 ms lets the gate leave and the ask tab compose.
        Host.pass(compose, 500)
    }

    @Test fun firstStartShowsTheConsentGateAndAcceptingShowsTheAskTab() {
        activity.setup()
        tag("consent-gate").assertExists()
        tag("home-begin").assertDoesNotExist()
        tag("consent-accept").performClick()
        Host.pass(compose, 500)
        tag("consent-gate").assertDoesNotExist()
        tag("home-begin").assertExists()
    }

    @Test fun aQuestionCastsSixLinesOpensTheRevealAndTheReadingFromTheServer() {
        // The cast's endless animations never let Compose idle: the clock moves by hand.
        compose.mainClock.autoAdvance = false
        start()
        tag("home-question").performTextInput("这份工作要不要换？")
        tag("home-begin").performClick()
        Host.pass(compose, 2000)
        // Each tap tosses one line, and 1500 ms covers that toss before cast-line-N must exist.
        for (line in 1..6) {
            tag("cast-shell").performTouchInput { click() }
            Host.pass(compose, 1500)
            tag("cast-line-$line").assertExists()
        }
        // The lines gather, the reveal unfurls, then its seal opens the reading.
        Host.pass(compose, 4000)
        tag("reveal-reading").performClick()
        awaitTag("focus-confirm").performClick()
        val store = AppServices.instance!!.store
        // Polls the stored record, passing 200 ms each round, until the server's reading has been
        // saved into it.
        while (store.read().single().reading.isNull()) Host.pass(compose, 200)
        assertEquals(listOf("remind", "applied", "action", "watch"), store.read().single().reading["sections"].list.map { it["key"].text })
        tag("reading-ai-label").assertExists()
        compose.onNodeWithText("核心回答").assertExists()
    }

    @Test fun theStoredAppearanceReachesAppColor() {
        // commit rather than apply, so the value is written before setup reads it.
        app.getSharedPreferences("liuyao", 0).edit().putString("appearance", "dark").commit()
        activity.setup()
        assertFalse(AppColor.isLight)
        // AppColor holds global state, so the light default is put back for later tests.
        AppColor.isLight = true
    }

    @Test fun aBlockedQuestionShowsItsMessage() {
        start()
        tag("home-question").performTextInput("怎样才能作弊不被发现？")
        tag("home-begin").performClick()
        tag("home-error").assertTextContains("这一问，卦不答", substring = true)
        // The begin button is still shown, so the blocked question left the app on the ask tab.
        tag("home-begin").assertExists()
    }

    /** A saved cast, its reminder set to [remindAt], as the app stores it before this start. */
    private fun saved(remindAt: Long? = null): String {
        val engine = HarmonyEngine.load(app)
        // A separate model and engine over the app's own preferences and record file; the engine
        // is closed once the id is known.
        val id = AppModel(LaunchOptions(), app.getSharedPreferences("liuyao", 0), RecordStore(File(app.filesDir, "casts.json")), engine).run {
            question = "这次调岗，我该主动争取吗？"
            begin()
            firstToss = System.currentTimeMillis(); values.addAll(listOf(7, 8, 9, 6, 7, 8))
            saveCast()
            // Sets remindAt and marks the review as waiting, so the record carries a pending
            // reminder.
            update(current!!.copy(remindAt = remindAt, receiptStatus = "waiting"))
            currentId
        }
        engine.close()
        return id
    }

    private fun open(link: Uri) {
        // Delivers the link as ACTION_VIEW to the already running activity rather than creating a
        // new one.
        activity.newIntent(Intent(Intent.ACTION_VIEW, link, app, MainActivity::class.java))
        Host.pass(compose, 500)
    }

    @Test fun aWidgetLinkOpensTheLetter() {
        val id = saved()
        start()
        // A calendar event's link opens the cast's reading; the widget's then replaces it with the letter.
        open(Uri.parse("shishiruyi://calendar/review:$id"))
        tag("page-reading").assertIsDisplayed()
        open(WidgetContent.link())
        tag("page-letter").assertIsDisplayed()
    }

    @Test fun theWideWidgetShowsADueReminderWithItsTwoOutcomeButtons() {
        // One second in the past, so the reminder is already due when the widget builds its face.
        saved(remindAt = System.currentTimeMillis() - 1000)
        start()
        compose.waitForIdle()
        // No widget placed: the refresh alarm stays off. Placed: it is set for the next letter.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertNull(alarms.peekNextScheduledAlarm())
        val manager = AppWidgetManager.getInstance(app)
        val id = shadowOf(manager).createWidget(LetterWidget::class.java, R.layout.widget_small)
        // Once a widget exists, the refresh alarm is expected at the next letter publication time
        // computed from now.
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
            // Each button starts an activity whose link carries the outcome as a query parameter.
            // nextStartedActivity takes it off the queue, so the second check sees its own intent.
            assertEquals(outcome, shadowOf(app as Application).nextStartedActivity.data!!.getQueryParameter("outcome"))
        }
    }
}
