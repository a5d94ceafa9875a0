package com.dorbevia.liuyao.ui.reading

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/**
 * A card on its way.
 */
class SilkFlight(
    val source: SilkAnchor,
    val sourceBounds: Rect,
    val returning: Boolean
) {
    /** Each source piece with its bounds, captured when the flight is created. */
    val sourcePieces = source.pieces().map { it to it.bounds }
    /**
     * Read once at creation, like sourcePieces, so later changes to source.back leave this flight
     * unchanged.
     */
    val sourceBack = source.back
    /**
     * Null until a target anchor is assigned.
     */
    var target: SilkAnchor? by mutableStateOf(null)
    val progress = Animatable(0f)
}
