/*
 * Serializes casts as a state machine: request starts a cast or queues one tap, land allows
 * queuing, release marks the cast ready and returns the queued method, and settle resets to idle.
 */
package com.dorbevia.liuyao.model

// 摇卦/点卦串行化闸门：一旦进入仪式，在卦可拆之前不直接开始新一卦。纯状态机，可单测。
//
// 真相分两段，不能合并成一个 active：
//   - active：仪式还没走完这一卦，期间的点击只可入队，绝不直接覆盖。
//   - ready ：卦已真正可拆，之后请求才立即开下一轮。
class CastInputGate {
    enum class Decision { Start, Queued, Ignore }

    var active: Boolean = false; private set
    var landed: Boolean = false; private set
    var ready: Boolean = false; private set
    var pending: String? = null; private set

    /** 请求开始一个新卦（点击／摇卦都走这里，保证串行）。 */
    fun request(method: String, count: Int): Decision {
        // Six or more gets Ignore before any state is touched, even when idle.
        if (count >= 6) return Decision.Ignore
        if (active && !ready) {
            // 仪式未结束：落定后点击最多入队一次；摇一摇不排队。
            return if (method != "shake" && landed && pending == null) {
                pending = method
                Decision.Queued
            } else {
                Decision.Ignore
            }
        }
        // Once ready, a new request restarts and drops any pending method.
        active = true; landed = false; ready = false; pending = null
        return Decision.Start
    }

    /** 卦已落定：此后的点击可入队。 */
    fun land() {
        landed = true
    }

    /** 卦已真正可拆。返回唯一待执行的请求并清空。 */
    fun release(): String? {
        // Ready stays true until the next request or settle, so later requests start at once.
        ready = true
        val next = pending
        pending = null
        return next
    }

    /** 闸门立即回到空闲。 */
    fun settle() {
        active = false; landed = false; ready = false; pending = null
    }
}
