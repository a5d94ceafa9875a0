/*
 * Names audio assets by id, with amb_ for ambient and sfx_ for effects, alongside ambient fade,
 * gain and night timing. Every id is a const String except coinLand, which is a List because const
 * allows only primitives and String.
 */
package com.dorbevia.liuyao.theme

/**
 * 音频常量。素材命名前缀：环境 amb_ / 音效 sfx_。
 */
object AppSound {
    /** 环境底音 id。 */
    const val ambientGuzheng = "amb_guzheng"
    const val ambientFadeInMs = 1200f
    /**
     * Zero dB leaves the ambient layer at its unscaled level.
     */
    const val ambientGainDb = 0f
    /** 夜间起始时刻。 */
    const val nightStartHour = 22f
    const val brushLoop = "sfx_brush_loop"
    const val brushTap = "sfx_brush_tap"
    const val brushStroke = "sfx_brush_stroke"
    const val inkDrop = "sfx_ink_drop"
    /**
     * A negative gain in dB; -6 dB is about half the amplitude.
     */
    const val nightAttenuationDb = -6f
    const val leadMs = 20f

    // ── 铜钱 ──────────────────────────────────────────────────
    /** 铜钱落地的多个变体，防止重复采样显得机械。 */
    val coinLand = listOf("sfx_coin_land_a", "sfx_coin_land_b", "sfx_coin_land_c")
    const val coinsRattleLoop = "sfx_coins_rattle_loop"
    const val pitchJitter = 0.03f            // 音高随机抖动幅度
    @Suppress("unused")
    const val qingStrike = "sfx_qing_strike"
    @Suppress("unused")
    const val sealStamp = "sfx_seal_stamp"
    const val paperFlip = "sfx_paper_flip"
    const val paperTear = "sfx_paper_tear"
    const val paperUnfold = "sfx_paper_unfold"
    @Suppress("unused")
    const val silkUnfurl = "sfx_silk_unfurl"
    const val sealPress = "sfx_seal_press"
}
