package com.dorbevia.liuyao.model

import com.dorbevia.liuyao.sys.CastMotionSource

/** Launch-time settings for the app. */
data class LaunchOptions(
    val animScale: Float = 1f,
    val initialTab: Int = 0,
    val forceReduceMotion: Boolean = false,
    /** Coin source override; null when none is given. */
    val coins: CoinSource? = null,
    /** Factory for the motion source; null when none is given. */
    val motion: (() -> CastMotionSource)? = null,
)
