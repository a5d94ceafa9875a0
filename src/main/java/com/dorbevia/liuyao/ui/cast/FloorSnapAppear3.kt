package com.dorbevia.liuyao.ui.cast

private class FloorSnapAppear3(private val c: CoinPose) {
    /**
     * Snaps y to 228, the same resting height SettleCoin uses.
     */
    suspend operator fun invoke() { c.y.snapTo(228f) }
}
