/*
 * Plain Float motion values for follow-ups; two citation cycles of 1,600 each give 3,200 in all.
 */
package com.dorbevia.liuyao.theme

object AppFollowupMotion {
    const val bubbleDuration = 320f
    const val bubbleOffset = 10f
    const val citationCycle = 1_600f
    const val citationCycles = 2f
    const val glowRadius = 6f
    const val glowOpacity = 0.90f
}
