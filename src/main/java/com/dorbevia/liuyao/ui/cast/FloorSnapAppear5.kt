package com.dorbevia.liuyao.ui.cast

private class FloorSnapAppear5(private val c: CoinPose) {
    /**
     * Identical to FloorSnapAppear3: y jumps to 228 without animating.
     */
    suspend operator fun invoke() { c.y.snapTo(228f) }
}
