/*
 * Checks that ShareExport.png's bytes, passed to saveToAlbum, reach a stub MediaStore provider as
 * exactly one image row. That row must no longer be pending, and its stored bytes must equal the
 * PNG, read back through the content resolver.
 */
package com.dorbevia.liuyao.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.stubs.MediaStoreProviderStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareExportTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    @Test fun pngIsSavedToTheAlbum() = runBlocking {
        // A solid red 4×2 bitmap, so the bytes compared later come from a known image.
        val png = ShareExport.png(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }, 8, 4)
        // Registered before saving so resolver calls for MediaStore.AUTHORITY reach the stub.
        Robolectric.buildContentProvider(MediaStoreProviderStub::class.java).create(MediaStore.AUTHORITY)
        assertTrue(ShareExport.saveToAlbum(app, png))
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        app.contentResolver.query(images, arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.IS_PENDING), null, null, null)!!.use {
            assertTrue(it.moveToFirst() && it.count == 1)
            // IS_PENDING back at 0 shows the insert was completed, not left half-written.
            assertEquals(0, it.getInt(1))
            // The row's _ID gives the content URI whose stream must match the PNG byte for byte.
            val saved = app.contentResolver.openInputStream(android.content.ContentUris.withAppendedId(images, it.getLong(0)))!!.use { s -> s.readBytes() }
            assertTrue(png.contentEquals(saved))
        }
    }
}
