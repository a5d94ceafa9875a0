/*
 * Text sizes as plain Floats with no unit attached; the heading steps rise from h4 at 18 through
 * h3, h2 and h2b to h1 at 40.
 */
package com.dorbevia.liuyao.theme

/**
 * hexNameCard and hero share 58, above hexName at 54, and both minimums, tagMin and disclaimerMin,
 * are 11.
 */
object AppFontSize {
  const val caption     = 12f
  const val tagMin      = 11f
  const val watermark   = 300f
  const val disclaimerMin = 11f
  const val secondary   = 13f
  const val label       = 14f
  const val button      = 16f
  const val input       = 16f
  const val body        = 15f
  const val h4          = 18f
  const val h3          = 22f
  const val h2          = 24f
  const val h2b         = 26f
  const val h1          = 40f
  const val hero        = 58f
  const val hexName     = 54f
  const val hexNameCard = 58f
  const val lead        = 17f
  const val title       = 20f
  const val fab         = 19f
  const val sealGlyph   = 16f
}
