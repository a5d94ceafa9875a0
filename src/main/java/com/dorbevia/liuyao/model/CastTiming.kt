/*
 * Defines fixed timing values for a cast sequence and derives per-coin launch times and per-line
 * ready and label times from them.
 */
package com.dorbevia.liuyao.model

object CastTiming {
    const val recall = 90.0; const val gather = 680.0; const val launchFrame = 16.0
    const val stagger = 40.0; const val flight = gather - launchFrame - 80.0
    const val materialClear = 160.0; const val gatheredHold = 1200.0
    const val lineInk = 550.0; const val stamp = 500.0; const val stampDelay = 300.0
    const val secondSegment = 60.0
    fun launch(index: Int) = recall + launchFrame + index * stagger
    /**
     * Even values add the second segment: 8 gives 1380 with label 1500, while 7 gives 1320.
     */
    fun ready(value: Int) = 1320.0 + (if (value % 2 == 0) secondSegment else 0.0)
    fun label(value: Int) = ready(value) + 120.0
    const val firstLanded = 690.0
    const val allLanded = 770.0
    const val complete = 1570.0
}
