package com.dorbevia.liuyao.ui.cast

/** 退出：直接调用 CastController.exit。 */
class CastScreenExit(private val c: CastController) : () -> Unit {
    /**
     * As a () -> Unit it can be passed as a plain callback.
     */
    override fun invoke() { c.exit() }
}
