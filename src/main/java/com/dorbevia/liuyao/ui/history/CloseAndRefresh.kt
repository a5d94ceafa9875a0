package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.ui.review.ARK_EASE_IN_OUT

import kotlinx.coroutines.CoroutineScope

private suspend fun closeAndRefresh(
    allowed: Boolean,
    closing: Animatable<Float, AnimationVector1D>,
    list: HistoryListState,
    model: AppModel,
    scope: CoroutineScope,
    closingId: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The close animation runs only when allowed; otherwise the close happens at once.
    if (allowed) {
        closing.snapTo(0f)
        closing.animateTo(1f, tween(Motion.ms(400), easing = ARK_EASE_IN_OUT))
    }
    // Cleared before refreshing so the collector accepts emissions again; the animation is also
    // reset to 0 whether or not it ran.
    closingId.value = ""
    closing.snapTo(0f)
    refresh(model, saving, closingId, error)
    // Applies a copy of the model's records.
    list.apply(model.records.toList(), scope)
}
