package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult

import com.dorbevia.liuyao.model.AppModel

/**
 * Remembers the reading page's scroll offset for this identity when the effect is disposed.
 */
class ReadingScreenOnDispose(private val model: AppModel, private val scroll: ScrollState, private val identity: String) :
    DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, saving the current scroll position under this
     * identity for later restoration.
     */
    override fun dispose() {
        model.rememberReadingOffset(scroll.value, identity)
    }
}
