package com.dorbevia.liuyao.ui.letter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppMotion

internal class LetterInkFade(
    private val bodyInk: Animatable<Float, AnimationVector1D>,
) {
    /**
     * Suspends until body ink reaches 1f; cancelling the caller stops the fade where it is.
     */
    suspend operator fun invoke() =
        bodyInk.animateTo(1f, tween(Motion.ms(500), easing = AppMotion.inkCurve))
}
