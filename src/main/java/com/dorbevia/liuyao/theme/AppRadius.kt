/*
 * Corner radii in dp; at 999 dp, a pill exceeds half the height of ordinary controls, so its ends
 * come out fully round.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

object AppRadius {
  val pill       = 999.dp
  val card       = 16.dp
  val silkCard   = 8.dp    // 字料卡（silkCard）
  val seal       = 6.dp    // 朱印徽标（seal）
  val chip       = 20.dp
  val sheet      = 22.dp   // 底部抽屉（sheet）
}
