// The app's start (not a test): `mvn -B -q test-compile exec:exec@start` runs main(), which runs Session under
// Robolectric, the host: the replacement server from stubs/ with the setting liuyao.server pointing the app at it,
// MainActivity, and commands typed on standard input, one a line, each followed by the screen's visible texts and
// test tags. See README ("Start").
package com.dorbevia.liuyao.start

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Picture
import android.hardware.Sensor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.hardware.SensorManager
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.MainActivity
import com.dorbevia.liuyao.stubs.ReplacementServer
import com.dorbevia.liuyao.widget.LetterWidget
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor

fun main() {
    val result = JUnitCore().run(Session::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** The device the app starts on, as a new process: no AppServices yet, a validated network and the replacement
 *  server from stubs/, which the setting liuyao.server points the app at. */
object Host {
    fun start(app: Context, pauseMs: Long = 40): ReplacementServer {
        device(app)
        return ReplacementServer(pauseMs = pauseMs).start().also { System.setProperty("liuyao.server", it.address) }
    }

    /** Online as NetworkState reads it, and no AppServices yet: the app's services are built afresh. */
    fun device(app: Context) {
        AppServices::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** Lets [ms] pass on the compose clock, the main looper and the wall clock (the server answers in real time),
     *  drawing the windows at each step. */
    fun pass(compose: ComposeTestRule, ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 20L)
            Thread.sleep(step)
            compose.mainClock.advanceTimeBy(step)
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS)
            draw(compose)
            left -= step
        }
        compose.waitForIdle()
    }

    /** Draws the windows as a phone does between frames (onto a picture, not the screen), so what records while drawing,
     *  as CaptureHost does, records. Only native graphics draw; the legacy ones some tests use have no canvas. */
    private fun draw(compose: ComposeTestRule) {
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach {
            val view = (it.root as ViewRootForTest).view
            Picture().apply { view.draw(beginRecording(view.width, view.height)); endRecording() }
        }
    }

    fun stop(server: ReplacementServer) {
        System.clearProperty("liuyao.server")
        server.server.close()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    // Effects resume on the main thread (the test dispatcher runs there), as on the device, where the engine lives.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Test fun run() {
        val server = Host.start(app)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
        // The clock moves only as commands take time: the screens' endless animations never let Compose idle.
        compose.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        println("liuyao: replacement server at ${server.address}; commands: tap TEXT|#TAG, hold TEXT|#TAG MS, type TEXT|#TAG TEXT, " +
            "clear TEXT|#TAG, scroll TEXT|#TAG, swipe TEXT|#TAG left|right|up|down, back, open URI, shake, wait MS, shot FILE.png, widget small|wide, quit")
        Host.pass(compose, 300)
        print(screen())
        while (true) {
            val line = readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            val command = line.substringBefore(' ')
            val arg = line.substringAfter(' ', "")
            println("> $line")
            try {
                when (command) {
                    "tap" -> node(arg).performClick()
                    "hold" -> node(arg.substringBeforeLast(' ')).let { node ->
                        node.performTouchInput { down(center) }
                        Host.pass(compose, arg.substringAfterLast(' ').toLong())
                        node.performTouchInput { up() }
                    }
                    "type" -> field(arg.substringBefore(' ')).performTextInput(arg.substringAfter(' ', ""))
                    "clear" -> field(arg).performTextClearance()
                    "scroll" -> scroll(arg)
                    "swipe" -> swipeToEdge(node(arg.substringBeforeLast(' ')), arg.substringAfterLast(' '))
                    "back" -> compose.runOnUiThread { activity.get().onBackPressedDispatcher.onBackPressed() }
                    "open" -> activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(arg)))
                    "shake" -> shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(floatArrayOf(0f, 30f, 9.8f))
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build())
                    "wait" -> Host.pass(compose, arg.toLong())
                    "shot" -> save(compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap(), arg)
                    "widget" -> widget(arg == "wide")
                    "quit" -> break
                    else -> println("? $command")
                }
                Host.pass(compose, 400)
            } catch (e: Throwable) {
                println("! ${e.message?.lineSequence()?.first()}")
            }
            if (command != "widget") print(screen())
        }
        Host.stop(server)
    }

    private val visible = SemanticsMatcher("visible") { node -> shown(node) }

    /** Placed and not hidden, though maybe outside the window (further down a scrolling page). */
    private val placed = SemanticsMatcher("placed") { node -> generateSequence(node) { it.parent }.all { it.layoutInfo.isPlaced && !it.isTransparent() } }

    /** The topmost visible node with the test tag (#TAG), else the text or description TEXT. */
    private fun node(target: String, where: SemanticsMatcher = visible): SemanticsNodeInteraction {
        val match = if (target.startsWith("#")) hasTestTag(target.substring(1)) else hasText(target) or hasContentDescription(target)
        return compose.onAllNodes(match and where, useUnmergedTree = true).onLast()
    }

    /** Scrolls the page that holds [target] (maybe outside the window) so that the node's middle meets the page's, as far as the page goes. */
    private fun scroll(target: String) {
        val node = node(target, placed).fetchSemanticsNode()
        val page = generateSequence(node.parent) { it.parent }.first { SemanticsProperties.VerticalScrollAxisRange in it.config }
        val dy = node.positionInRoot.y + node.size.height / 2 - page.boundsInRoot.center.y
        compose.runOnUiThread { page.config[SemanticsActions.ScrollBy].action?.invoke(0f, dy) }
    }

    /** The text field [target] names: the node itself, the field its label lies in, or else the nearest field below it. */
    private fun field(target: String): SemanticsNodeInteraction {
        val named = node(target).fetchSemanticsNode()
        val fields = compose.onAllNodes(hasSetTextAction() and visible, useUnmergedTree = true).fetchSemanticsNodes()
        val field = generateSequence(named) { it.parent }.firstNotNullOfOrNull { n -> fields.find { it.id == n.id && it.root == n.root } }
            ?: fields.filter { it.root == named.root && it.boundsInRoot.top >= named.boundsInRoot.top }.minBy { it.boundsInRoot.top }
        return compose.onNode(SemanticsMatcher("field") { it.id == field.id && it.root == field.root }, useUnmergedTree = true)
    }

    /** A finger drawn from the node's centre to the window's edge: a row swiped aside, a sheet dragged down. */
    private fun swipeToEdge(node: SemanticsNodeInteraction, direction: String) {
        val n = node.fetchSemanticsNode()
        val at = n.boundsInRoot
        val window = generateSequence(n) { it.parent }.last().boundsInRoot.deflate(1f)
        val end = when (direction) {
            "left" -> Offset(window.left, at.center.y)
            "right" -> Offset(window.right, at.center.y)
            "up" -> Offset(at.center.x, window.top)
            else -> Offset(at.center.x, window.bottom)
        }
        node.performTouchInput { swipe(center, end - at.topLeft, 300) }
    }

    private fun shown(node: SemanticsNode): Boolean {
        var n = node
        while (true) {
            if (!n.layoutInfo.isPlaced || n.isTransparent()) return false
            n = n.parent ?: break
        }
        val bounds = node.boundsInRoot
        return bounds.width > 0 && bounds.height > 0 && bounds.overlaps(n.boundsInRoot)
    }

    private fun SemanticsNode.isTransparent() = SemanticsNode::class.java.getMethod("isTransparent\$ui").invoke(this) as Boolean

    private fun screen(): String {
        val lines = mutableListOf<String>()
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { walk(it, lines) }
        // Vertical text comes a glyph a node: a run of bare glyphs prints as one line.
        val out = mutableListOf<String>()
        var run = false
        for (line in lines) {
            val glyph = line.length == 1 && line[0] !in "#[("
            if (glyph && run) out[out.lastIndex] += line else out += line
            run = glyph
        }
        return out.joinToString("") { "  $it\n" }
    }

    private fun walk(node: SemanticsNode, lines: MutableList<String>) {
        if (!shown(node)) return
        val c = node.config
        val parts = listOfNotNull(
            c.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" },
            c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() },
            c.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
        )
        if (parts.isNotEmpty()) lines += parts.joinToString(" ").replace("\n", " ")
        // A node that clears its descendants' semantics (the content under the consent gate) speaks for them.
        if (!c.isClearingSemantics) node.children.forEach { walk(it, lines) }
    }

    /** The home-screen widget as a launcher shows it: LetterWidget's face at 176 x 176 dp, or 352 x 176 dp wide. */
    private fun widget(wide: Boolean) {
        val view = LetterWidget().preview(app, wide).apply(app, FrameLayout(app))
        val density = app.resources.displayMetrics.density
        val w = ((if (wide) 352 else 176) * density).toInt()
        val h = (176 * density).toInt()
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        save(bitmap, "widget-${if (wide) "wide" else "small"}.png")
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v.contentDescription != null) println("  #${app.resources.getResourceEntryName(v.id)} ${v.contentDescription.toString().replace("\n", " ")}")
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(view)
    }

    private fun save(bitmap: Bitmap, name: String) {
        File(name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved $name")
    }
}
