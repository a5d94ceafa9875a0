package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** 入场动画：entrance 在 320ms 内过渡到 1 */
internal suspend fun followupEntranceAnimation(entrance: Animatable<Float, AnimationVector1D>) {
    // Animates from entrance's current value, so a value already at 1 shows no motion.
    entrance.animateTo(1f, animationSpec = tween(320))
}
