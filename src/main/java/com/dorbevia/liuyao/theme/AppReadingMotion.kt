/*
 * Fixed timing and height numbers for the detail reading view's motion, kept as plain Float
 * constants.
 */
package com.dorbevia.liuyao.theme

/**
 * 详情沉浸阅读动效节奏。
 */
object AppReadingMotion {
    const val expand = 240f
    const val text = 140f
    const val paragraph = 180f
    const val busyDelay = 150f
    const val edit = 280f
    const val inputHeight = 112f
}
