/*
 * Press-feedback constants: shade and alpha overlays, shadow blur and y-offsets, and the scales
 * applied to primary, round and shell controls.
 */
package com.dorbevia.liuyao.theme

object AppPressFeedback {
  const val release = 180f
  const val primaryShade = 0.10f
  const val primaryOffset = 0.75f
  const val primaryShadow = 18f
  const val primaryShadowY = 6f
  const val choiceAlpha = 0.10f
  const val selectedChoiceAlpha = 0.20f
  const val iconAlpha = 0.10f
  const val roundShade = 0.12f
  const val roundShadow = 24f
  const val roundShadowY = 10f
  const val shellOpacity = 0.96f
  const val shellScale = 0.995f
  const val primaryScale = 0.97f
  const val pressedShadow = 7f
  const val pressedShadowY = 2f
  /**
   * Scales below 1 shrink: 0.97 makes a 100-wide primary 97, and 0.94 makes a round control 94.
   */
  const val roundScale = 0.94f
  const val surfaceAlpha = 0.08f
  const val inkOpacity = 0.78f
}
