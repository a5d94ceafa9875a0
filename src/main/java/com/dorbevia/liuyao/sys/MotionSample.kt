package com.dorbevia.liuyao.sys

/** 一个运动采样（[x]/[y]/[z] 三轴分量；[at] 为采样时刻）。 */
data class MotionSample(val x: Double, val y: Double, val z: Double, val at: Double)
