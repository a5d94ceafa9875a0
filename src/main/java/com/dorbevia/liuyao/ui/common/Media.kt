package com.dorbevia.liuyao.ui.common

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Loads bundled image assets into a byte-budgeted cache. */
object Media {
    private val cache = object : LruCache<String, ImageBitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
    }

    /**
     * maxWidthPx is part of the key, so each requested width is cached separately.
     */
    fun load(context: Context, path: String, maxWidthPx: Int = 0): ImageBitmap? {
        val key = "$path@$maxWidthPx"
        cache[key]?.let { return it }
        // Any failure returns null and is not cached, so the next call tries again.
        val bitmap = runCatching {
            context.assets.open(path).use { stream ->
                val options = BitmapFactory.Options()
                if (maxWidthPx > 0) {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    // The bounds pass reads a second stream, which leaves the first one unread for
                    // the real decode.
                    context.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
                    var sample = 1
                    // Uses the largest power of two that keeps the width at or above maxWidthPx:
                    // 2000 px at max 600 gives 2, about 1000 px.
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
