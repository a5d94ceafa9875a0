package com.dorbevia.liuyao.ui.cast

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
