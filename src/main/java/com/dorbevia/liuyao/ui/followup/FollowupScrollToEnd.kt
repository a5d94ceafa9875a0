package com.dorbevia.liuyao.ui.followup

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.withFrameNanos

/** 等待一帧后滚到底 */
internal suspend fun followupScrollToEnd(scroll: ScrollState) {
    // Waits one frame so maxValue includes newly laid-out content before scrolling.
    withFrameNanos { }
    scroll.scrollTo(scroll.maxValue)
}
