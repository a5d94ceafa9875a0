package com.dorbevia.liuyao.ui.review

import com.dorbevia.liuyao.model.AppModel

/**
 * Cancelling the review for castId is handed entirely to model.reviews.
 */
suspend fun reviewCancel(model: AppModel, castId: String) {
    model.reviews.cancel(castId)
}
