package com.dorbevia.liuyao.ui.common

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.dorbevia.liuyao.model.Motion

/** 拖动松手：拖过高度的三分之一或速度够快就关闭，否则回弹到原位。 */
suspend fun sheetDragRelease(velocity: Float, drag: MutableState<Float>, height: MutableState<Float>, onDismissRequest: () -> Unit) {
    // Example: with height 900, a drag past 300 dismisses. A negative velocity never passes the
    // speed test.
    if (drag.value > height.value / 3f || velocity > 1500f) onDismissRequest()
    else Animatable(drag.value).animateTo(0f, tween(Motion.ms(200))) { drag.value = value }
}
