/*
 * Holds two compile-time float constants, offset and stagger, for row motion.
 */
package com.dorbevia.liuyao.theme

/** 后台行动画参数：位移与错落间隔 */
object AppBackRowsMotion {
    const val offset: Float = 10f
    const val stagger: Float = 80f
}
