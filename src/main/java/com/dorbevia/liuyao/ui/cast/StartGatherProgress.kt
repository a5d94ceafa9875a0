package com.dorbevia.liuyao.ui.cast

private class StartGatherProgress(private val controller: CastController) {
    /**
     * Jumps gatherProgress straight to 1; no tween runs here.
     */
    suspend operator fun invoke() { controller.gatherProgress.snapTo(1f) }
}
