/*
 * Loads a numbered JPEG from the app assets, redraws it into a fixed 774×450 bitmap and keeps that
 * in a process-wide LRU cache, so later requests for the same number skip decoding.
 */
package com.dorbevia.liuyao.ui.reveal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Locale

object RevealArtwork {
    /**
     * The budget is 12 MiB at 4 bytes per pixel; one 774×450 entry is 1,393,200 bytes, so nine
     * fit.
     */
    private val cache = object : LruCache<Int, ImageBitmap>(12 shl 20) {
        override fun sizeOf(key: Int, value: ImageBitmap): Int = value.width * value.height * 4
    }

    fun image(context: Context, number: Int): ImageBitmap? {
        cache[number]?.let { return it }
        // Asset names always use ASCII digits, whatever the device locale.
        val asset = String.format(Locale.US, "media/hex_art_%02d.jpg", number)
        // A missing or undecodable asset returns null and caches nothing, so the next call tries
        // again.
        val decoded = runCatching { context.assets.open(asset).use(BitmapFactory::decodeStream) }.getOrNull()
            ?: return null
        val converted = Bitmap.createBitmap(774, 450, Bitmap.Config.ARGB_8888)
        Canvas(converted).drawBitmap(decoded, null, Rect(0, 0, 774, 450), Paint(Paint.FILTER_BITMAP_FLAG))
        decoded.recycle()
        return converted.asImageBitmap().also { cache.put(number, it) }
    }
}
