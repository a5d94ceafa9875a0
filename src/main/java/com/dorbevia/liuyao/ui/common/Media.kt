/*
 * Decodes bundled asset images, optionally downsampled toward a width limit, and keeps them in a
 * shared LRU cache keyed by path and width. Composables remember the result per path and width,
 * and MediaImage draws it stretched to its bounds with no width limit.
 */
package com.dorbevia.liuyao.ui.common

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

/** Loads bundled image assets into a byte-budgeted cache. */
object Media {
    private val cache = object : LruCache<String, ImageBitmap>(48 * 1024 * 1024) {
        // Counts 4 bytes per pixel, so the 48 MiB budget holds three 2048×2048 images.
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
    }

    fun load(context: Context, path: String, maxWidthPx: Int = 0): ImageBitmap? {
        val key = "$path@$maxWidthPx"
        cache[key]?.let { return it }
        // Any exception or failed decode returns null without caching, so the next call tries
        // again.
        val bitmap = runCatching {
            context.assets.open(path).use { stream ->
                val options = BitmapFactory.Options()
                if (maxWidthPx > 0) {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // Reads only the dimensions through a separate stream, leaving the outer
                    // stream unread for the real decode.
                    context.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
                    var sample = 1
                    // Doubles while the result stays at least maxWidthPx wide: width 1000 with
                    // limit 200 gives sample 4, decoding 250 px.
                    while (bounds.outWidth / (sample * 2) >= maxWidthPx) sample *= 2
                    options.inSampleSize = sample
                }
                BitmapFactory.decodeStream(stream, null, options)?.asImageBitmap()
            }
        }.getOrNull() ?: return null
        cache.put(key, bitmap)
        return bitmap
    }
}

/** 按路径加载图片，随 path / maxWidthPx 变化重新加载；加载不到时返回 null。 */
@Composable
fun rememberMedia(path: String, maxWidthPx: Int = 0): ImageBitmap? {
    val context = LocalContext.current
    return remember(path, maxWidthPx) { Media.load(context, path, maxWidthPx) }
}

/** 铺满 modifier 给定区域的图片；图片加载不到时什么都不画。 */
@Composable
fun MediaImage(path: String, modifier: Modifier, description: String? = null) {
    val bmp = rememberMedia(path) ?: return
    Image(
        bitmap = bmp,
        contentDescription = description,
        modifier = modifier,
        contentScale = ContentScale.FillBounds
    )
}
