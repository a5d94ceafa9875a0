/*
 * Scale, shade and sink values for the seal's press animation, all Float constants.
 */
package com.dorbevia.liuyao.theme

/**
 * 印章按压动效参数。
 */
object AppSealMotion {
    const val ringScale = 1.5f
    const val pressShade = 0.16f

    /** 按压时印章的下沉量。 */
    const val pressOffset = 2f
}
