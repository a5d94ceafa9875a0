package com.dorbevia.liuyao.theme

/**
 * 一个动作视口：左上角 [x, y] + 边长 [side]。
 */
data class ActionViewport(val x: Float, val y: Float, val side: Float)
