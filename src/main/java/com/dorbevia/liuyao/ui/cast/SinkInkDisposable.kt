package com.dorbevia.liuyao.ui.cast

import androidx.compose.runtime.DisposableEffectResult

/** Dispose：停止沉墨动画，让控制器消失，并关闭 motion 与 pose。 */
class SinkInkDisposable(private val sinkInk: SinkInkAnimator, private val c: CastController) : DisposableEffectResult {
    override fun dispose() {
        // Order matters: stop and disappear first, close motion and pose last.
        sinkInk.stop()
        c.disappear()
        c.motion.close()
        c.pose.close()
    }
}
