/*
 * Durations, easings and springs for UI and ritual animations. The Int constants are plain
 * numbers, and streamingSkipOnTap is the only Boolean. The easings are built once, while each
 * spring function builds its spec per call, typed by the caller's T, so one definition serves any
 * animated type.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

object AppMotion {
  // 常规
  const val press = 90
  const val buttonBounce = 320
  const val tabSwitch = 260
  const val sheet = 400
  const val dialIn = 900
  const val inputFocus = 240
  // 仪式
  const val toss = 760
  const val sink = 1_200
  const val chargeMax = 1_200
  const val lineInk = 550
  const val movingStamp = 500
  /**
   * If the delay runs before the stamp, the stamp ends at 300 + 500 = 800.
   */
  const val movingStampDelay = 300
  const val reveal = 2_200
  const val revealShort = 1_400
  const val sealPress = 320
  const val cardCollapse = 520
  // 输入框进场动画
  const val askRise = 320
  const val paragraphRise = 500          // 段落上浮
  const val letterUnfold = 800           // 信笺展开
  const val breathe = 5_000              // 呼吸周期
  const val dialOuterRotation = 240_000  // 外环慢旋一圈
  const val dialInnerRotation = 180_000  // 内环慢旋一圈
  const val flip = 600                   // 铜钱翻面
  const val haloCycle = 2_600            // 光环单圈时长
  /**
   * Three cycles of 2,600 each run 7,800 in total.
   */
  const val haloCycles = 3               // 触发后连续播放的圈数
  const val yinSecondSegmentDelay = 60   // 阴爻两段渐显的错开时长
  /**
   * At 40 characters per second, a 200-character reply needs at least 5 seconds to stream.
   */
  const val streamingMaxCharsPerSecond = 40
  const val streamingSkipOnTap = true

  // 缓动曲线
  val inkCurve: Easing = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
  val tossCurve: Easing = CubicBezierEasing(0.3f, 0.7f, 0.4f, 1f)
  val sinkCurve: Easing = CubicBezierEasing(0.6f, 0f, 0.3f, 1f)

  // 弹性曲线
  fun <T> springCurve(): SpringSpec<T> {
    // With Compose's unit mass, the natural frequency is √157.9137 ≈ 12.57 rad/s, and a damping
    // ratio below 1 allows a slight overshoot.
    val stiffness = 157.9137f
    val dampingRatio = 0.8f
    return spring(dampingRatio = dampingRatio, stiffness = stiffness)
  }

  // 起运盘展开曲线
  fun <T> dialInCurve(): SpringSpec<T> {
    // A damping ratio just above 1 is overdamped, so there is no overshoot; the frequency is √120
    // ≈ 10.95 rad/s.
    val damping = 1.004158f
    val stiffness = 120f
    return spring(dampingRatio = damping, stiffness = stiffness)
  }
}
