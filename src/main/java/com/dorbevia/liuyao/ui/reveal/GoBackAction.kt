package com.dorbevia.liuyao.ui.reveal

import androidx.compose.runtime.MutableState
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.ui.reading.SilkAnchor

/**
 * Bundles goBack's arguments into one object, usable wherever a () -> Unit is expected.
 */
internal class GoBackAction(
    private val fromStrip: Boolean,
    private val model: AppModel,
    private val anchor: SilkAnchor,
    private val scale: Float,
    private val flipping: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = goBack(fromStrip, model, anchor, scale, flipping)
}
