package com.dorbevia.liuyao.ui.cast

private class SettleCoin(private val c: CoinPose) {
    suspend operator fun invoke() {
        c.x.snapTo(c.landingX)
        c.y.snapTo(228f)
        c.tilt.snapTo(c.landingTilt)
        // Flip ends at whole turns times 360, e.g. 3 turns gives 1080.
        c.flip.snapTo(c.turns * 360f)
        c.opacity.snapTo(1f)
    }
}
