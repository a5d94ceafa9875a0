package com.dorbevia.liuyao.share

import android.graphics.Bitmap
import androidx.compose.runtime.Composable

/**
 * An off-screen capture for [CaptureHost]: [content] is laid out [width] dp wide and drawn at
 * [pixelWidth] px (and [pixelHeight] px when given, else its own height); [onDone] gets the bitmap,
 * or null when the capture failed.
 */
class CaptureRequest(
    val width: Float,
    val height: Float?,
    val pixelWidth: Int,
    val pixelHeight: Int?,
    val content: @Composable () -> Unit,
    val onDone: (Bitmap?) -> Unit,
)
