// The app's start (not a test): `mvn -B -q test-compile exec:exec@start` runs main(), which runs Session under
// Robolectric, the host: the replacement server from stubs/ with the setting liuyao.server pointing the app at it,
// MainActivity, and commands typed on standard input, one a line, each followed by the screen's visible texts and
// test tags. See README ("Start").
package com.dorbevia.liuyao.start

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Picture
import android.hardware.Sensor
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.hardware.SensorManager
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.media.SoundPool
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.SystemVibrator
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.provider.CalendarContract
import android.provider.MediaStore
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
import com.dorbevia.liuyao.stubs.CalendarProviderStub
import com.dorbevia.liuyao.stubs.MediaStoreProviderStub
import com.dorbevia.liuyao.stubs.ReplacementServer
import com.dorbevia.liuyao.widget.LetterWidget
import java.io.File
import java.io.FileDescriptor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import kotlin.system.exitProcess
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowSystemVibrator
import org.robolectric.shadows.util.DataSource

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
     *  drawing the windows at each step. Compose's advance may move the looper's clock itself (to a frame it waits
     *  for), so the looper only catches up with the time passed. */
    fun pass(compose: ComposeTestRule, ms: Long) {
        val views = views(compose)
        val start = SystemClock.uptimeMillis()
        var passed = 0L
        while (passed < ms) {
            val step = minOf(ms - passed, 16L)
            Thread.sleep(step)
            compose.mainClock.advanceTimeBy(step, ignoreFrameDuration = true)
            passed += step
            ShadowLooper.idleMainLooper(maxOf(0L, start + passed - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS)
            views.forEach { view -> Picture().apply { view.draw(beginRecording(view.width, view.height)); endRecording() } }
        }
        compose.waitForIdle()
    }

    /** The windows, drawn as a phone does between frames (onto a picture, not the screen), so what records while drawing,
     *  as CaptureHost does, records. Only native graphics draw; the legacy ones some tests use have no canvas. */
    private fun views(compose: ComposeTestRule): List<View> =
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) emptyList()
        else compose.onAllNodes(isRoot()).fetchSemanticsNodes().map { (it.root as ViewRootForTest).view }

    fun stop(server: ReplacementServer) {
        System.clearProperty("liuyao.server")
        server.server.close()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h852dp-xhdpi", shadows = [PhoneSoundPool::class, PhoneVibrator::class, PhoneMediaPlayer::class, PhoneLauncher::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Session {
    // Effects resume on the main thread (the test dispatcher runs there), as on the device, where the engine lives.
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    @Test fun run() {
        val server = Host.start(app)
        phone()
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { shadowOf(sensors).addSensor(it) }
        // The clock moves only as commands take time: the screens' endless animations never let Compose idle.
        compose.mainClock.autoAdvance = false
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        println("liuyao: replacement server at ${server.address}; commands: tap TEXT|#TAG, hold TEXT|#TAG MS, type TEXT|#TAG TEXT, " +
            "clear TEXT|#TAG, scroll TEXT|#TAG, swipe TEXT|#TAG left|right|up|down, back, open URI, shake, allow, deny, wait MS, shot FILE.png, widget small|wide, quit")
        Host.pass(compose, 300)
        phoneDid(activity.get())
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
                    "allow", "deny" -> answer(command == "allow")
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
            if (!phoneDid(activity.get())) break
            if (command != "widget") print(screen())
        }
        Host.stop(server)
    }

    private val visible = SemanticsMatcher("visible") { node -> shown(node) }

    /** Placed and not hidden, though maybe outside the window (further down a scrolling page). */
    private val placed = SemanticsMatcher("placed") { node -> placed(node) }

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

    private fun placed(node: SemanticsNode) = generateSequence(node) { it.parent }.all { it.layoutInfo.isPlaced && !it.isTransparent() }

    private fun shown(node: SemanticsNode): Boolean {
        if (!placed(node)) return false
        val bounds = node.boundsInRoot
        return bounds.width > 0 && bounds.height > 0 && bounds.overlaps(generateSequence(node) { it.parent }.last().boundsInRoot)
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
            c.getOrNull(SemanticsProperties.StateDescription),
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

    /** The phone around the app: a calendar it may write to, a media store, and a microphone that hears a voice-like
     *  tone (180 Hz and its octave, swelling four times a second) at the recorder's pace, 16 samples a millisecond,
     *  and a launcher that can pin widgets. */
    private fun phone() {
        Robolectric.buildContentProvider(CalendarProviderStub::class.java).create(CalendarContract.AUTHORITY)
        Robolectric.buildContentProvider(MediaStoreProviderStub::class.java).create(MediaStore.AUTHORITY)
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        })
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        ShadowAudioRecord.setSourceProvider { object : ShadowAudioRecord.AudioRecordSource {
            var n = 0
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(size / 16L)
                for (i in 0 until size) {
                    val t = n++ / 16_000.0
                    data[offset + i] = (4000 * (0.6 + 0.4 * sin(2 * PI * 4 * t)) * (sin(2 * PI * 180 * t) + 0.5 * sin(2 * PI * 360 * t))).toInt().toShort()
                }
                return size
            }
        } }
    }

    private var dialog: ShadowActivity.PermissionsRequest? = null
    /** Answers the dialog open now, the system's permission dialog or the launcher's; null while none is. */
    private var open: ((Boolean) -> Unit)? = null
    private val seen = mutableSetOf<String>()
    private var events = emptyList<String>()

    private fun answer(allow: Boolean) {
        val reply = open ?: error("no dialog is open")
        open = null
        reply(allow)
    }

    /** Answers a permission dialog as the system's does: the permissions granted or not, then the result
     *  returned to the activity that asked. */
    private fun permit(activity: Activity, asked: ShadowActivity.PermissionsRequest, allow: Boolean) {
        if (allow) shadowOf(app as Application).grantPermissions(*asked.requestedPermissions)
        val results = IntArray(asked.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        compose.runOnUiThread { shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data) }
    }

    /** Places the widget as a launcher does once its dialog is allowed: the widget gets an id, then the provider its
     *  update, broadcast as from the system. */
    private fun place(provider: ComponentName, pin: () -> Boolean) {
        val manager = AppWidgetManager.getInstance(app)
        val before = manager.getAppWidgetIds(provider).toSet()
        pin()
        val ids = manager.getAppWidgetIds(provider).filter { it !in before }.toIntArray()
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
    }

    /** Prints what the app made the phone do since the last call, a line each; false once the app has closed. */
    private fun phoneDid(activity: Activity): Boolean {
        val did = mutableListOf<String>()
        shadowOf(activity).lastRequestedPermission?.takeIf { it !== dialog }?.let { asked ->
            dialog = asked
            open = { allow -> permit(activity, asked, allow) }
            did += "permission dialog: " + asked.requestedPermissions.joinToString { it.substringAfterLast('.') }
        }
        PhoneLauncher.asked?.let { (provider, pin) ->
            PhoneLauncher.asked = null
            open = { allow -> if (allow) place(provider, pin) }
            did += "launcher dialog: add ${app.packageManager.getReceiverInfo(provider, 0).loadLabel(app.packageManager)} to the home screen"
        }
        generateSequence { shadowOf(app as Application).nextStartedActivity }.toList().asReversed()
            .filter { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.forEach { did += started(it) }
        did += PhoneSoundPool.played.map { "sound $it" }.also { PhoneSoundPool.played.clear() }
        did += PhoneMediaPlayer.played.toList().also { PhoneMediaPlayer.played.clear() }
        did += PhoneVibrator.vibrations.map { "vibration $it" }.also { PhoneVibrator.vibrations.clear() }
        did += shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { seen.add("alarm ${System.identityHashCode(it)}") }.map { "alarm set for ${time(it.triggerAtMs)}" }
        val album = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        did += rows(album, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.IS_PENDING).filter { it[2] == "0" && seen.add("image ${it[0]}") }
            .map { "album image saved: ${it[1]} ${size(ContentUris.withAppendedId(album, it[0]!!.toLong()))}" }
        val now = rows(CalendarContract.Events.CONTENT_URI, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART).map { "${it[1]} ${time(it[2]!!.toLong())}" }
        did += (now - events).map { "calendar event added: $it" } + (events - now).map { "calendar event removed: $it" }
        events = now
        if (activity.isFinishing) did += "the app closed"
        did.forEach { println("  phone: $it") }
        return !activity.isFinishing
    }

    /** The share sheet with its title, MIME type and attached image's size, or another activity as its intent. */
    private fun started(intent: Intent): String {
        if (intent.action != Intent.ACTION_CHOOSER) return "activity started: $intent"
        val send = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val image = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { size(it) }
        return "share sheet: ${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)} ${send.type}" + (image?.let { " $it" } ?: "")
    }

    /** The rows of a provider's table, each row's _id and then [columns]; none before the app has written them. */
    private fun rows(uri: Uri, vararg columns: String): List<List<String?>> = runCatching {
        app.contentResolver.query(uri, arrayOf("_id", *columns), null, null, null)!!.use { c -> List(c.count) { c.moveToNext(); List(c.columnCount) { c.getString(it) } } }
    }.getOrDefault(emptyList())

    private fun size(uri: Uri): String = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        .also { o -> app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it, null, o) } }.let { "${it.outWidth}×${it.outHeight}" }

    private fun time(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(ms))
}

/** The phone's sound pool: Robolectric's loads no asset, so here an asset is loaded at once, and each play is kept
 *  by the asset's name (for the start to print). */
@Implements(SoundPool::class)
class PhoneSoundPool : ShadowSoundPool() {
    @RealObject private lateinit var pool: SoundPool
    private val names = mutableMapOf<Int, String>()
    private var loaded: SoundPool.OnLoadCompleteListener? = null

    @Implementation override fun setOnLoadCompleteListener(listener: SoundPool.OnLoadCompleteListener?) { loaded = listener }

    @Implementation protected fun load(asset: AssetFileDescriptor, priority: Int): Int {
        val id = names.size + 1
        names[id] = soundAsset(asset.startOffset, asset.length).substringBefore('.')
        Handler(Looper.getMainLooper()).post { loaded?.onLoadComplete(pool, id, 0) }
        return id
    }

    @Implementation override fun _play(soundID: Int, leftVolume: Float, rightVolume: Float, priority: Int, loop: Int, rate: Float, playerIId: Int): Int {
        played += names[soundID] + if (loop != 0) " (loop)" else ""
        return super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId)
    }

    companion object { val played = mutableListOf<String>() }
}

/** The phone's vibrator keeps each vibration's pattern, where Robolectric's keeps the last. */
@Implements(SystemVibrator::class, isInAndroidSdk = false)
class PhoneVibrator : ShadowSystemVibrator() {
    @Implementation(minSdk = 31)
    protected fun vibrate(uid: Int, opPkg: String?, effect: VibrationEffect, reason: String?, attributes: VibrationAttributes?) {
        vibrations += effect.toString().removePrefix("Composed{segments=[").removeSuffix("], repeat=-1}")
        super.vibrate(uid, opPkg, effect as Any, reason, attributes as Any?)
    }

    companion object { val vibrations = mutableListOf<String>() }
}

/** The phone's media player: a source plays for as long as its audio lasts, the length read from the audio itself
 *  (an MP3 clip's frames, an Ogg asset's last granule), then completes. Each start, and each stop or release before
 *  the end, is kept (for the start to print). */
@Implements(MediaPlayer::class)
class PhoneMediaPlayer : ShadowMediaPlayer() {
    private var what = ""

    @Implementation override fun setDataSource(source: MediaDataSource) {
        val audio = ByteArray(source.size.toInt())
        var at = 0
        while (at < audio.size) at += source.readAt(at.toLong(), audio, at, audio.size - at)
        what = "clip of ${audio.size} bytes"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(mp3Ms(audio), 0))
        super.setDataSource(source)
    }

    @Implementation override fun setDataSource(fd: FileDescriptor, offset: Long, length: Long) {
        what = soundAsset(offset, length)
        val audio = RuntimeEnvironment.getApplication().assets.open("sounds/$what").use { it.readBytes() }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd, offset, length), ShadowMediaPlayer.MediaInfo(oggMs(audio), 0))
        super.setDataSource(fd, offset, length)
    }

    @Implementation override fun start() {
        super.start()
        played += "media started: $what, %.1f s".format(mediaInfo.duration / 1000.0) + if (isLooping) ", looping" else ""
    }

    @Implementation override fun _stop() { stopped(); super._stop() }

    @Implementation override fun _release() { stopped(); super._release() }

    private fun stopped() {
        if (state == ShadowMediaPlayer.State.STARTED) played += "media stopped: $what"
    }

    companion object { val played = mutableListOf<String>() }
}

/** The phone's launcher, which can pin widgets (phone() says so): a pin request opens its dialog, kept for the start
 *  to print and answer, and the widget is placed only once the dialog is allowed. */
@Implements(AppWidgetManager::class)
class PhoneLauncher : ShadowAppWidgetManager() {
    @Implementation override fun requestPinAppWidget(provider: ComponentName, extras: Bundle?, callback: PendingIntent?): Boolean {
        asked = provider to { super.requestPinAppWidget(provider, extras, callback) }
        return true
    }

    companion object { var asked: Pair<ComponentName, () -> Boolean>? = null }
}

/** The name of the sound asset that an AssetFileDescriptor's [offset] and [length] point into. */
private fun soundAsset(offset: Long, length: Long): String {
    val assets = RuntimeEnvironment.getApplication().assets
    return assets.list("sounds")!!.first { name -> assets.openFd("sounds/$name").use { it.startOffset == offset && it.length == length } }
}

/** An MP3's length in ms: its Layer III frames, 1152 samples each in MPEG-1 and 576 in MPEG-2 and 2.5, leaving out
 *  the Xing/Info frame an encoder writes first. */
private fun mp3Ms(mp3: ByteArray): Int {
    var at = 0
    var samples = 0L
    var rate = 1
    while (at + 4 <= mp3.size) {
        val header = ByteBuffer.wrap(mp3, at, 4).int
        val version = header shr 19 and 3
        val kbps = (if (version == 3) MPEG1_KBPS else MPEG2_KBPS)[header shr 12 and 15]
        val rateIndex = header shr 10 and 3
        if (header ushr 21 != 0x7ff || header shr 17 and 3 != 1 || version == 1 || kbps == 0 || rateIndex == 3) { at++; continue }
        rate = intArrayOf(44100, 48000, 32000)[rateIndex] shr (3 - version).coerceAtMost(2)
        val perFrame = if (version == 3) 1152 else 576
        val tag = String(mp3, at + 4, minOf(40, mp3.size - at - 4), Charsets.ISO_8859_1)
        if ("Xing" !in tag && "Info" !in tag) samples += perFrame
        at += perFrame / 8 * kbps * 1000 / rate + (header shr 9 and 1)
    }
    return (samples * 1000 / rate).toInt()
}

private val MPEG1_KBPS = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
private val MPEG2_KBPS = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)

/** An Ogg Vorbis file's length in ms: the last page's granule position (its samples) over the rate that the Vorbis
 *  identification header gives. */
private fun oggMs(ogg: ByteArray): Int {
    val text = String(ogg, Charsets.ISO_8859_1)
    val bytes = ByteBuffer.wrap(ogg).order(ByteOrder.LITTLE_ENDIAN)
    val rate = bytes.getInt(text.indexOf("\u0001vorbis") + 12)
    return (bytes.getLong(text.lastIndexOf("OggS") + 6) * 1000 / rate).toInt()
}
