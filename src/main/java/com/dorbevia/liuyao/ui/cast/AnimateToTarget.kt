package com.dorbevia.liuyao.ui.cast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.tween
import com.dorbevia.liuyao.model.Motion

private class AnimateToTarget(
    private val ms: Double,
    private val a: Animatable<Float, *>,
    private val target: Float,
    private val easing: Easing,
) {
    suspend operator fun invoke() {
        // Non-positive durations snap straight to target; fractional ms are truncated by toInt
        // before Motion.ms.
        if (ms <= 0) a.snapTo(target)
        else a.animateTo(target, tween(Motion.ms(ms.toInt()), easing = easing))
    }
}
