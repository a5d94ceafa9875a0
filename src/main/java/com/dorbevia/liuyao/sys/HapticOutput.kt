package com.dorbevia.liuyao.sys

import com.dorbevia.liuyao.theme.HapticSpec

/** Raw platform actuator output behind transient-feedback policy. */
interface HapticOutput {
    /**
     * When this is false, HapticService plays nothing.
     */
    val available: Boolean
    fun pattern(file: String)
    fun preset(spec: HapticSpec)
    fun stopCharge()
    fun stopAll()
}
