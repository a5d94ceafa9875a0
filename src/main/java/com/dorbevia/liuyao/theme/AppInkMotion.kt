/*
 * Plain Float values for the ink ripple, ring, dot, drop and paragraph animations.
 */
package com.dorbevia.liuyao.theme

object AppInkMotion {
    const val rippleDuration = 1220f
    const val ringSize = 8f
    /**
     * A ring of size 8 scaled by 4 reaches 32.
     */
    const val ringScale = 4f
    const val ringWidth = 0.6f
    const val ringOpacity = 0.6f
    const val dotSize = 5f
    const val dotOpacity = 0.8f
    const val compactSize = 30f
    const val dropOffset = 10f
    const val dropDuration = 300f
    const val impactDuration = 80f
    const val paragraphOffset = 10f
    const val cycle = 1_800f
}
