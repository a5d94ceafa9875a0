/*
 * Line-height multiples; 1.9 times AppFontSize.body at 15 gives 28.5.
 */
package com.dorbevia.liuyao.theme

object AppLineHeight {
  const val body = 1.9f
  const val tight = 1.5f
  const val caption = 1.7f
}
