package com.dorbevia.liuyao.ui.cast

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class CoinPose(i: Int) {
    /**
     * Resting slots are 74 apart: coin 1 at 139, coin 3 at 287.
     */
    val x = Animatable((139 + (i - 1) * 74).toFloat())
    val y = Animatable(280f)
    val flip = Animatable(0f)
    /**
     * Tilt grows 12 per coin: coin 1 gets 0, coin 3 gets 24.
     */
    val tilt = Animatable((i * 12 - 12).toFloat())
    val opacity = Animatable(1f)
    var back by mutableStateOf(false)
    /**
     * tossReset places the coin here directly when reduceMotion is set.
     */
    var landingX = 0f
    var landingTilt = 0f
    var turns = 2
}
