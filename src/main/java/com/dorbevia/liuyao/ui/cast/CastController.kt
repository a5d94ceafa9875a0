package com.dorbevia.liuyao.ui.cast

import androidx.compose.animation.core.CubicBezierEasing

/**
 * Control points are x1, y1, x2, y2, as in CSS cubic-bezier.
 */
private val INK = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
private val TOSS_FALL = CubicBezierEasing(0.3f, 0.7f, 0.4f, 1f)
/**
 * GATHER is the standard symmetric ease-in-out curve.
 */
private val GATHER = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
