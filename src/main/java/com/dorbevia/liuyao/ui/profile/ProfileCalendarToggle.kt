package com.dorbevia.liuyao.ui.profile

import com.dorbevia.liuyao.model.AppModel
import kotlinx.coroutines.CancellationException

internal class ProfileCalendarToggle(
    private val model: AppModel,
    private val enabled: Boolean,
) {
    suspend operator fun invoke() {
        try {
            // On failure reminderOn is set back to !enabled and the user informed; only a cancellation
            // (leaving the screen) is rethrown, with the setting left as chosen.
            model.reviews.applySetting()
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            // Roll the switch back when the calendar could not be updated.
            model.updateSettings { it.copy(reminderOn = !enabled) }
            model.info("未能更新日历提醒", "请检查日历权限后重试；未能取消的日程仍会保留。")
        }
    }
}
