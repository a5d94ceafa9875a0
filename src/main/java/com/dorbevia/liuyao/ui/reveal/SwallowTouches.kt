package com.dorbevia.liuyao.ui.reveal

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope

// Consumes every pointer change during the initial pass so no other handler acts on it.
internal suspend fun PointerInputScope.swallowTouches() {
    awaitPointerEventScope {
        // Never returns normally; it ends only when the pointer-input coroutine is cancelled.
        while (true) {
            // The Initial pass runs before children handle the event, so they see it already
            // consumed.
            awaitPointerEvent(pass = PointerEventPass.Initial)
                .changes
                .forEach { it.consume() }
        }
    }
}
