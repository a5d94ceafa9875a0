/*
 * Loops forever awaiting pointer events, so this handler holds the area's touches without acting
 * on them.
 */
package com.dorbevia.liuyao.ui.common

import androidx.compose.ui.input.pointer.PointerInputEventHandler

/**
 * 拦截整块区域的所有触控事件:持续等待指针事件,不交给其他手势检测处理。
 */
internal val blockTouches = PointerInputEventHandler {
    awaitPointerEventScope { while (true) awaitPointerEvent() }
}
