package com.dorbevia.liuyao.ui.cast

private class FloorSnapReduce(private val c: CoinPose) {
    /**
     * Same 228 snap; keep in step with SettleCoin's landing y.
     */
    suspend operator fun invoke() { c.y.snapTo(228f) }
}
