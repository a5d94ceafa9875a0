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

    /**
     * Snaps y to 228, the same resting height settle uses.
     */
    suspend fun appearAtLine() { y.snapTo(228f) }
    /**
     * Identical to appearAtLine: y jumps to 228 without animating.
     */
    suspend fun appearReduced() { y.snapTo(228f) }
    /**
     * Same 228 snap; keep in step with settle's landing y.
     */
    suspend fun releaseReduced() { y.snapTo(228f) }

    suspend fun settle() {
        x.snapTo(landingX)
        y.snapTo(228f)
        tilt.snapTo(landingTilt)
        // Flip ends at whole turns times 360, e.g. 3 turns gives 1080.
        flip.snapTo(turns * 360f)
        opacity.snapTo(1f)
    }
}

/**
 * 把硬币重置到抛掷起点；减弱动效时直接放到落点。
 */
suspend fun tossReset(pose: CoinPose, c: CastController, i: Int) {
    pose.flip.snapTo(0f)
    // Toss start spreads coins 8 apart: coin 1 at 139, coin 3 at 155.
    pose.x.snapTo(if (c.reduceMotion) pose.landingX else (139 + (i - 1) * 8).toFloat())
    pose.y.snapTo(if (c.reduceMotion) 228f else 74f)
    pose.tilt.snapTo(if (c.reduceMotion) pose.landingTilt else 0f)
}
