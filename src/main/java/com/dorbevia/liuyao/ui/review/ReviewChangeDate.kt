package com.dorbevia.liuyao.ui.review

import com.dorbevia.liuyao.model.AppModel

/**
 * Replaces the review date for castId with an absolute epoch-millisecond instant.
 */
suspend fun reviewChangeDate(model: AppModel, castId: String, epochMillis: Long) {
    model.reviews.changeDate(castId, epochMillis)
}
