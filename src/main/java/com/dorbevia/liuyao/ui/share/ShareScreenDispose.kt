package com.dorbevia.liuyao.ui.share

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ShareScreenDispose(
    private val pending: MutableState<ByteArray?>,
) : DisposableEffectResult {
    /**
     * Releases the pending share bytes when the effect leaves composition or restarts.
     */
    override fun dispose() { pending.value = null }
}
