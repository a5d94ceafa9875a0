package com.dorbevia.liuyao.ui.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.ui.common.AppLifecycle

internal object ReadingCollapse {
    var flight by mutableStateOf<SilkFlight?>(null)
        private set

    val active: Boolean
        get() = flight != null

    fun move(
        source: SilkAnchor,
        enabled: Boolean,
        returning: Boolean = false,
        navigate: () -> Unit
    ) {
        // Only one flight at a time; a move during a flight is ignored, including its navigate.
        if (active) return
        val frame = source.paper.bounds
        if (
            enabled &&
            AppLifecycle.windowActive &&
            frame.width > 0 &&
            frame.height > 0 &&
            frame.top >= 0 &&
            source.paper.layer.size.width > 0
        ) {
            flight = SilkFlight(source, frame, returning)
        }
        // Navigation always happens, even when the flight is skipped for a disabled, inactive or
        // unusable frame.
        navigate()
    }

    fun hides(anchor: SilkAnchor): Boolean =
        flight?.let { it.source === anchor || it.target === anchor } == true

    fun finish() {
        flight = null
    }
}
