package com.dorbevia.liuyao.ui.review

import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.sys.ReviewService

suspend fun reviewAddDays(model: AppModel, castId: String, days: Int) {
    // The new date counts from the current time, not the existing review date.
    model.reviews.changeDate(
        castId,
        ReviewService.addDays(System.currentTimeMillis(), days),
    )
}
