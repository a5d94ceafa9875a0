package com.dorbevia.liuyao.ui.cast

private class TossGlowReset(private val controller: CastController) {
    /**
     * Stamp opacity then red glow both snap to 1f.
     */
    suspend operator fun invoke() {
        controller.stampOpacity.snapTo(1f)
        controller.redGlow.snapTo(1f)
    }
}
