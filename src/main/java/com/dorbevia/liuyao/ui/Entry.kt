/*
 * Holds one stack layer's route with per-instance animation state, both progress values starting
 * at zero.
 */
package com.dorbevia.liuyao.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.model.Route
import java.util.UUID

/// 一层页面的元数据：唯一 `id`，以及 `shown`/`covered` 两个各自独立的
/// 进度动画值（`Animatable`，由协程命令式驱动）。
/// `fade` 表示这一层的切换是否按“直接切换”处理。
internal class Entry(
    val route: Route,
) {
    /**
     * A random id per instance, so the same route pushed twice still gives two distinct layers.
     */
    val id: String = UUID.randomUUID().toString()
    val shown: Animatable<Float, AnimationVector1D> = Animatable(0f)
    val covered: Animatable<Float, AnimationVector1D> = Animatable(0f)

    /// 这一层是否正在执行弹出动画。
    var exiting by mutableStateOf(false)
    /**
     * A plain field, not Compose state, so changing it does not trigger recomposition.
     */
    var fade: Boolean = false
}
