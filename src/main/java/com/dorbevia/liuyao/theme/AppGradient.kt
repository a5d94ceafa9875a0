/*
 * Gold and accent gradients as offset-to-color pairs, the form Compose gradient brushes take as
 * color stops. Each getter reads AppColor.isLight on every access, so the stops follow the current
 * theme.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.graphics.Color

object AppGradient {
  private val goldStopsDark = arrayOf(0f to Color(0xFFF0DCA4), 0.48f to Color(0xFFC9A45C), 1f to Color(0xFF9A7636))
  private val goldStopsLight = arrayOf(0f to Color(0xFF4A4541), 0.48f to Color(0xFF33302D), 1f to Color(0xFF2A2724))
  val goldStops: Array<Pair<Float, Color>> get() = if (AppColor.isLight) goldStopsLight else goldStopsDark
  val goldAngle: Float get() = 135f

  private val accentStopsDark = arrayOf(0f to Color(0xFFF0DCA4), 0.48f to Color(0xFFC9A45C), 1f to Color(0xFF9A7636))
  /**
   * In light mode the accent has only two stops, at 0 and 1, while in dark mode it repeats the
   * gold stop colors.
   */
  private val accentStopsLight = arrayOf(0f to Color(0xFFF2842D), 1f to Color(0xFFF6A65C))
  val accentStops: Array<Pair<Float, Color>> get() = if (AppColor.isLight) accentStopsLight else accentStopsDark
  /**
   * Only the accent angle depends on the theme: 180 in light mode and 135 in dark mode, while
   * goldAngle is always 135.
   */
  val accentAngle: Float get() = if (AppColor.isLight) 180f else 135f
}
