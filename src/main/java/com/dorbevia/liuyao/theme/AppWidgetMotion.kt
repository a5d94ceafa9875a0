package com.dorbevia.liuyao.theme

/**
 * 桌面小挂件的动效参数。
 */
object AppWidgetMotion {
    /** 动效总时长（毫秒）。 */
    const val duration = 600f

    /** 卦名入场时的初始缩放。 */
    const val nameScaleFrom = 0.9f
}
