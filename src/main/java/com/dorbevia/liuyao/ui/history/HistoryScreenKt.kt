package com.dorbevia.liuyao.ui.history

import androidx.compose.ui.graphics.GraphicsLayerScope
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.receiptHistory

// Click handlers and graphics-layer blocks used by the history card.

private fun runCardAction(action: () -> Unit) {
    action()
}

// Fades and scales the layer together, but only while the animation is enabled.
private fun GraphicsLayerScope.popIn(animate: Boolean, progress: Float) {
    // When animate is false, the layer keeps its current alpha and scale.
    if (animate) {
        alpha = progress
        scaleX = progress
        scaleY = progress
    }
}

private fun GraphicsLayerScope.fadeTo(progress: Float) {
    alpha = progress
}

private fun showReceiptHistory(model: AppModel, record: CastRecord) {
    // Any exception while reading this record's history is caught, so the user sees a fallback
    // message instead of a crash.
    try {
        model.info("近况记录", receiptHistory(model, record.id))
    } catch (e: Exception) {
        model.info("暂时无法读取", "近况记录读取失败，请稍后重试。")
    }
}
