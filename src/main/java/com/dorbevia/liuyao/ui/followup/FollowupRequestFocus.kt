package com.dorbevia.liuyao.ui.followup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * 键盘模式且正在输入时聚焦输入框
 */
internal fun followupRequestFocus(
    keyboard: Boolean,
    focus: FocusRequester,
    typing: MutableState<Boolean>,
) {
    // If either condition is false, nothing happens and existing focus is left unchanged.
    if (keyboard && typing.value) {
        focus.requestFocus()
    }
}
