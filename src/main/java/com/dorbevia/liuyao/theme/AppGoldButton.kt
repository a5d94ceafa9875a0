/*
 * Gold button constants: a shadow alpha with a pressed delta, an inactive opacity, and an offset
 * cloud decoration sized in dp.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

object AppGoldButton {
  const val shadowAlpha = 0.16f
  const val shadowPressedDelta = 0.05f
  const val inactiveOpacity = 0.5f
  val cloudWidth = 120.dp
  val cloudHeight = 30.dp
  val cloudOffsetX = 8.dp
  val cloudOffsetY = 6.dp
  const val cloudOpacity = 0.22f
}
