/*
 * Fixed rotation and scale values for the receipt stamp ceremony, where both scales are size
 * multipliers.
 */
package com.dorbevia.liuyao.theme

/**
 * 签收仪式动效参数：圆戳旋转角度与缩放比例。
 */
object AppReceiptMotion {
    const val clockRotation = 180f
    const val ringToScale = 1.5f
    const val stampFromScale = 1.6f
}
