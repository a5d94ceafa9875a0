/*
 * Icon button sizes in dp, plus stroke widths and a header border alpha.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp

object AppIconButton {
  val headerIcon = 36.dp
  val glyph = 18.dp
  const val glyphStroke = 1.4f
  const val actionStroke = 1.6f
  const val headerBorderAlpha = 0.3f
}
