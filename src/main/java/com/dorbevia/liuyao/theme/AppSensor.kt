package com.dorbevia.liuyao.theme

/**
 * 物理占卜的体感常量。
 */
object AppSensor {
    /** 加速度采样频率 */
    const val sampleHz = 50f

    /** 摇一摇阈值（重力加速度倍数）。低=易触发，高=需用力 */
    const val shakeThresholdG = 2.3f

    /** 摇动防抖窗口（毫秒） */
    const val shakeDebounceMs = 600f

    /** 壳层倾斜的总上限（度） */
    const val shellTiltMaxDegrees = 8f

    /** 水平参考的死区（弧度）；漂移不超过此值时不拉回。 */
    const val tiltDeadzoneRadians = 0.020f

    /** 越出死区后拉回水平参考的时长（毫秒）。 */
    const val tiltReturnMs = 180f
}
