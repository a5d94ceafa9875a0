package com.dorbevia.liuyao.theme

/**
 * Only type is required; each null field is left unset.
 */
data class HapticSpec(
    val type: String,
    val effectId: String? = null,
    val file: String? = null,
    val usage: String? = null,
    val count: Int? = null,
    val delayMs: Int? = null,
    val stopOnRelease: Boolean? = null,
    val gapBeforeTossMs: Int? = null,
    val suppressWithinMsAfterToss: Int? = null,
    val at: String? = null,
)
