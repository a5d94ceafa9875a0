/*
 * Page backdrop constants for the glow ratios, grain and watermark opacity, and watermark offsets,
 * of which watermarkRight is negative.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

object AppPageBackground {
  const val glowRadiusRatio = 0.60f
  const val glowEnd = 0.58f
  const val grainOpacity = 0.06f
  val watermarkRight = (-28).dp
  val watermarkTop = 96.dp
  const val watermarkOpacity = 0.045f
}
