package com.dorbevia.liuyao.ui.history

import androidx.compose.runtime.MutableState

import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord

private suspend fun removeRecord(
    model: AppModel,
    record: CastRecord,
    services: AppServices,
    error: MutableState<String>,
) {
    // If the delete fails, no sound plays and the error is kept.
    try {
        model.reviews.delete(record.id)
    } catch (_: Exception) {
        error.value = "删除未完成，请重试。"
        return
    }
    try {
        services.feedback.sound.play("sfx_paper_tear")
        // The error is cleared only after both the delete and the sound succeed.
        error.value = ""
    } catch (_: Exception) {
        error.value = "删除未完成，请重试。"
    }
}
