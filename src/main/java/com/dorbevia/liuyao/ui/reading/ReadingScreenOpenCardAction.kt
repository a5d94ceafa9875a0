package com.dorbevia.liuyao.ui.reading

import com.dorbevia.liuyao.model.AppModel

/**
 * Callback that runs the reading screen's open-card step for the given anchor.
 */
fun openCardAction(
    isTop: Boolean,
    model: AppModel,
    anchor: SilkAnchor,
    canAnimate: Boolean
): () -> Unit = { readingScreenOpenCard(isTop, model, anchor, canAnimate) }
