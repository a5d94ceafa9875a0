/*
 * Feeds the first pointer of each event to the controller: press while down, release once lifted,
 * consuming the change.
 */
package com.dorbevia.liuyao.ui.cast

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** 按下时上报指针是否仍在区域内，抬起时释放。 */
suspend fun AwaitPointerEventScope.trackPress(c: CastController) {
    while (true) {
        val event = awaitPointerEvent()
        event.changes.firstOrNull()?.let {
            if (it.pressed) {
                val p = it.position
                // Bounds include the area's own edges.
                val inside = p.x in 0f..size.width.toFloat() && p.y in 0f..size.height.toFloat()
                c.press(inside)
            } else {
                c.release()
            }
            it.consume()
        }
    }
}
