package com.dorbevia.liuyao.ui.reveal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * The flip job is read at dispose time; the entrance animation is paused even when no job is
 * stored.
 */
internal class FlipDisposable(
    private val entrance: RevealAnimator,
    private val flipJobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving reveal cancels the flip job and pauses the entrance animation.
        flipJobState.value?.cancel()
        entrance.pause()
    }
}
