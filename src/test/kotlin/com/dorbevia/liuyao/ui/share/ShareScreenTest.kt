/*
 * Robolectric Compose test of ShareScreen on a real record. It saves a cast built from sample
 * tosses through the loaded engine, checks that the poster shows a fixed line until the
 * include-question setting is switched on, and then saves the poster through the media store stub.
 * The saved image is read back through the content resolver and must be 1080 by 1920. The engine
 * is loaded for each test instance and closed after it.
 */
package com.dorbevia.liuyao.ui.share

import android.app.Application
import android.graphics.BitmapFactory
import android.provider.MediaStore
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.int
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.LaunchOptions
import com.dorbevia.liuyao.model.RecordStore
import com.dorbevia.liuyao.stubs.MediaStoreProviderStub
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val engine = HarmonyEngine.load(app)

    @After fun close() = engine.close()

    @Test fun thePosterTakesTheQuestionOnlyWhenAskedAndIsSavedAsAPng() {
        AppLifecycle.resumed = true
        // Registers the media store stub, so the poster's insert and file write land in its table
        // and its cache files.
        Robolectric.buildContentProvider(MediaStoreProviderStub::class.java).create(MediaStore.AUTHORITY)
        val model = AppModel(LaunchOptions(), app.getSharedPreferences("liuyao", 0), RecordStore(File(app.filesDir, "casts.json")), engine)
        model.question = "这份工作要不要换？"
        model.begin()
        // Each sampled toss becomes a line value through the engine's coinsToValue function in
        // engine/cast, read back as an Int.
        model.values.addAll(model.sampleTosses(true).map { engine.required("engine/cast", "coinsToValue", listOf(it)).int })
        // saveCast follows begin, the question, the values and the first-toss time, so the record
        // it saves has all of them.
        model.firstToss = System.currentTimeMillis()
        model.saveCast()
        compose.setContent { CompositionLocalProvider(LocalModel provides model) { ShareScreen() } }

        compose.onNodeWithTag("share-question").assertTextEquals("一事一卦，问于心")
        // The setting may be off-screen, so it is scrolled into view before the click; its tag
        // carries the setting's label.
        compose.onNodeWithTag("setting-分享图带上问题").performScrollTo().performClick()
        compose.onNodeWithTag("share-question").assertTextEquals("这份工作要不要换？")

        val save = compose.onNodeWithTag("share-save").performScrollTo()
        // With auto-advance off, the frames after the press advance only when the loop below asks
        // for them.
        compose.mainClock.autoAdvance = false
        save.performClick()
        // Once the press has run the button turns off; from then each frame is drawn before the next,
        // as on a device, so the capture host records the poster.
        while (SemanticsProperties.Disabled !in save.fetchSemanticsNode().config) compose.mainClock.advanceTimeByFrame()
        // Three more frames are each captured and then advanced.
        repeat(3) { compose.onRoot().captureToImage(); compose.mainClock.advanceTimeByFrame() }
        // Auto-advance is back on, so the confirmation dialog and the wait below can run on their
        // own.
        compose.mainClock.autoAdvance = true
        // The dialog warns that the image contains the question, because the setting was switched
        // on.
        compose.onNodeWithText("图片将包含你输入的问题。").assertExists()
        compose.onNodeWithTag("share-confirm-save").performClick()
        // Waits up to 10 s until the success message is shown exactly once.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("已保存到相册").fetchSemanticsNodes().size == 1 }

        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Takes the id of the first image row; the stub holds only this test's insert.
        val id = app.contentResolver.query(images, arrayOf(MediaStore.Images.Media._ID), null, null, null)!!.use { it.moveToFirst(); it.getLong(0) }
        val png = app.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(images, id))!!.use { BitmapFactory.decodeStream(it) }
        // The decoded image must be 1080 by 1920.
        assertEquals(1080 to 1920, png.width to png.height)
    }
}
