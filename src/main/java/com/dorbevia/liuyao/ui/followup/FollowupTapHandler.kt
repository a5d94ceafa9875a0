package com.dorbevia.liuyao.ui.followup

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** 长按：replay = true */
internal fun followupTapHandler(replay: MutableState<Boolean>): PointerInputEventHandler = PointerInputEventHandler {
    // Only a long press sets replay, and it is never reset to false here.
    detectTapGestures(onLongPress = { replay.value = true })
}
