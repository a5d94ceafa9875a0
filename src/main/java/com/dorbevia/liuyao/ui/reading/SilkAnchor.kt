package com.dorbevia.liuyao.ui.reading

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class SilkAnchor(
    val strip: Boolean,
    val paper: SilkPiece,
    val name: List<SilkPiece>,
    val glyph: SilkPiece
) {
    /**
     * Held in Compose state, so anything reading pieces() sees the glyph drop out or return.
     */
    var back by mutableStateOf(false)

    /** While back is set, the glyph is left out. */
    fun pieces(): List<SilkPiece> = if (back) name else name + glyph

    /** The paper draws here unless the reading collapse hides this anchor. */
    fun modifier(): Modifier = paper.modifier { !ReadingCollapse.hides(this) }
}
