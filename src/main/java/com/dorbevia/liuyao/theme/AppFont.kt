/*
 * Font family names as strings, named like the bundled families in AppFonts; ui has no counterpart
 * there.
 */
package com.dorbevia.liuyao.theme

object AppFont {
  const val hexName = "Huiwen ZhengKai"
  const val display  = "Ma Shan Zheng"
  const val title    = "ZCOOL XiaoWei"
  const val body     = "Noto Serif SC"
  const val bodyStrong = "Noto Serif SC 600"
  const val ui       = "HarmonyOS Sans SC"
}
