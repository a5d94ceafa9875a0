package com.dorbevia.liuyao.ui.cast

import com.dorbevia.liuyao.model.Motion
import kotlinx.coroutines.delay

private class DelayedAction(
    private val delayMs: Double,
    private val controller: CastController,
    private val captured: Int,
    private val action: () -> Unit,
) {
    suspend operator fun invoke() {
        // Fractional delayMs is truncated; cancelling during delay throws, so action never runs.
        delay(Motion.ms(delayMs.toInt()).toLong())
        // 等待期间若 epoch 已推进或控制器已停用，不再执行
        if (controller.epoch == captured && controller.live) {
            action()
        }
    }
}
