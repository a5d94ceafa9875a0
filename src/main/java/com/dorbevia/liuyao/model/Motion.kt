package com.dorbevia.liuyao.model

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween as KTween

/** Global animation speed scale. */
object Motion {
    /** Multiplier applied to animation durations and delays; 1 is full duration. */
    @Volatile
    var animScale: Float = 1.0f
        internal set

    /**
     * The result is truncated toward zero, e.g. 301 ms at scale 0.5 gives 150, and a small scale
     * can reach 0.
     */
    fun ms(n: Int): Int = (n * animScale).toInt()

    fun <T> tween(durationMs: Int, easing: Easing, delayMs: Int = 0): FiniteAnimationSpec<T> =
        KTween(ms(durationMs), ms(delayMs), easing)

    /** Sets the scale; non-positive values are ignored. */
    fun applyAnimScale(scale: Float) {
        // A zero or negative scale would give zero or negative durations.
        if (scale > 0f) animScale = scale
    }
}
