package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult

/** 释放时把该 sheet 从浮层宿主中移除。 */
internal class SheetSlotDisposable(private val overlay: SheetOverlayHost, private val slot: @Composable () -> Unit) : DisposableEffectResult {
    /**
     * Removes only the first equal entry, so a slot added twice stays once.
     */
    override fun dispose() { overlay.sheets.remove(slot) }
}
