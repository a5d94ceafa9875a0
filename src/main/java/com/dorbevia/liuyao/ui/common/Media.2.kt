package com.dorbevia.liuyao.ui.common

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext

/** 按路径加载图片，随 path / maxWidthPx 变化重新加载；加载不到时返回 null。 */
@Composable
fun rememberMedia(path: String, maxWidthPx: Int = 0): ImageBitmap? {
    // Keyed on path and maxWidthPx only; a new context alone does not trigger a reload.
    val context = LocalContext.current
    return remember(path, maxWidthPx) { Media.load(context, path, maxWidthPx) }
}

/** 铺满 modifier 给定区域的图片；图片加载不到时什么都不画。 */
@Composable
fun MediaImage(path: String, modifier: Modifier, description: String? = null) {
    // When loading fails, the function returns before Image, so the modifier is never applied and
    // no space is taken.
    val bmp = rememberMedia(path) ?: return
    Image(
        bitmap = bmp,
        contentDescription = description,
        modifier = modifier,
        contentScale = ContentScale.FillBounds
    )
}
