package com.dorbevia.liuyao.theme

/**
 * Only kind is required; each null field is left unset.
 */
data class HapticSpec(
    val kind: String,
    val constant: String? = null,
    val file: String? = null,
    val usage: String? = null,
    val repeats: Int? = null,
    val delayMs: Int? = null,
    val loop: Boolean? = null,
    val loopFadeoutMs: Int? = null,
    val intervalMs: Int? = null,
    val angle: String? = null,
)
