package com.dorbevia.liuyao.ui.reading

import com.dorbevia.liuyao.model.AppModel

/**
 * Callback that runs the reading screen's back-to-card step for the given anchor.
 */
fun backToCardAction(
    model: AppModel,
    anchor: SilkAnchor,
    headerBottom: Float,
    canAnimate: Boolean
): () -> Unit = { readingScreenBackToCard(model, anchor, headerBottom, canAnimate) }
