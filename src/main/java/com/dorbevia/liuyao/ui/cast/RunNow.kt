package com.dorbevia.liuyao.ui.cast

private class RunNow(private val f: suspend () -> Unit) {
    /**
     * Calls the suspend lambda directly, in the caller's own coroutine.
     */
    suspend operator fun invoke() { f() }
}
