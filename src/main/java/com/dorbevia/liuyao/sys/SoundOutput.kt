package com.dorbevia.liuyao.sys

/**
 * 音频输出（低时延音效池 + 可淡的环境底 + 音量）。
 * Android 默认实现 [SoundPoolOutput]。
 */
interface SoundOutput {
    /** 已加载并确认可播放的音效名单。 */
    val loaded: Set<String>

    /** 当前记录在案的播放槽位数。 */
    val active: Int

    /** 播放一枚音效；[loop]=true 为循环播放，返回槽位；资产未就绪或播放失败 → null。 */
    fun play(name: String, volume: Double, loop: Boolean, priority: Int): Int?

    /** 停掉槽位（立即，不淡）。 */
    fun stop(stream: Int)

    /** 实时设某槽位音量。 */
    fun volume(stream: Int, volume: Double)

    /** 停止并清空全部槽位。 */
    fun stopAll()

    /** 启动常驻环境底（循环）；返回是否已开始准备。 */
    fun startAmbient(): Boolean

    /** 设环境底音量。 */
    fun ambientVolume(volume: Double)

    /** 释放环境底。 */
    fun stopAmbient()
}
