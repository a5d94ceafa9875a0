package com.dorbevia.liuyao.ui.reveal

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Reads the job at dispose time, so whichever job was stored last is the one cancelled.
 */
internal class ReadingSealDisposable(
    private val jobState: MutableState<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Leaving composition cancels the running seal job.
        jobState.value?.cancel()
    }
}
