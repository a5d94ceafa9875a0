package com.dorbevia.liuyao.share

import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize

@Composable
fun CaptureHost(request: CaptureRequest?) {
    request ?: return
    val graphicsLayer = rememberGraphicsLayer()
    // Scales density so width maps exactly to pixelWidth: 1080 px over 360 dp gives 3.
    val captureDensity = Density(
        density = request.pixelWidth / request.width,
        fontScale = 1f,
    )
    var size = IntSize.Zero

    Box(
        modifier = Modifier
            .layout { measurable, _ ->
                val constraints = request.pixelHeight
                    ?.let { Constraints.fixed(width = request.pixelWidth, height = it) }
                    ?: Constraints(minWidth = request.pixelWidth, maxWidth = request.pixelWidth)
                val placeable = measurable.measure(constraints)
                size = IntSize(placeable.width, placeable.height)
                // Reporting a 0x0 size keeps the capture host from taking space in its parent,
                // while the child is still placed and drawn for recording.
                layout(0, 0) {
                    placeable.place(0, 0)
                }
            }
            .drawWithContent {
                // Uses the size captured during layout, which runs before draw.
                graphicsLayer.record(size = size) { this@drawWithContent.drawContent() }
            },
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false,
    ) {
        CompositionLocalProvider(LocalDensity provides captureDensity) {
            request.content()
        }
    }

    LaunchedEffect(request) {
        // Wait two frames so the content has been recorded into the layer before capturing it.
        withFrameNanos {}
        withFrameNanos {}
        // A failed capture reaches onDone as null.
        val bitmap = runCatching {
            graphicsLayer.toImageBitmap().asAndroidBitmap()
        }.getOrNull()
        request.onDone(bitmap)
    }
}

/** PNG encoding, saving to the picture album through MediaStore, and sharing through the FileProvider. */
object ShareExport {
    fun png(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }.toByteArray()

    /** A bitmap of another size is scaled to [width] x [height] px first. */
    fun png(bitmap: Bitmap, width: Int, height: Int): ByteArray =
        png(if (bitmap.width == width && bitmap.height == height) bitmap else Bitmap.createScaledBitmap(bitmap, width, height, true))

    /** False when any step fails; a half-written album entry is then removed. */
    suspend fun saveToAlbum(context: Context, png: ByteArray): Boolean = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "liuyao-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = runCatching { resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            ?: return@withContext false
        runCatching {
            checkNotNull(resolver.openOutputStream(uri)).use { it.write(png) }
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }.onFailure { runCatching { resolver.delete(uri, null, null) } }.isSuccess
    }

    /** Writes the PNG to cache/share and opens the system share sheet titled [title]. */
    suspend fun shareImage(context: Context, png: ByteArray, title: String) {
        val file = withContext(Dispatchers.IO) {
            File(context.cacheDir, "share").apply { mkdirs() }.resolve("share.png").apply { writeBytes(png) }
        }
        val uri = FileProvider.getUriForFile(context, "com.dorbevia.liuyao.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).apply { clipData = ClipData.newRawUri(null, uri) }
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Shares the bitmap as a PNG; a failure reports its text through [onResult]. */
suspend fun shareBitmap(context: Context, bitmap: Bitmap, onResult: (String) -> Unit) {
    // Encoding or sharing failures are swallowed and shown through onResult.
    try {
        val bytes = ShareExport.png(bitmap)
        ShareExport.shareImage(context, bytes, "分享今日一封")
    } catch (_: Exception) {
        // Only failure writes this message; a successful share leaves any earlier one in
        // place.
        onResult("分享未完成，请再试一次。")
    }
}
