package com.dorbevia.liuyao.model

import kotlinx.serialization.Serializable

// ── Settings ──────────
@Serializable
data class AppSettings(
    val soundOn: Boolean = true,
    val hapticsOn: Boolean = true,
    val shakeToCast: Boolean = false,      // 开启后：摇一摇即起卦
    val lunarTime: Boolean = true,
    val reminderOn: Boolean = true,
    val tradNames: Boolean = true,
    val ambient: String = "off",           // 环境音，默认 "off"
    val letterReadDay: String = "",
    val letterOn: Boolean = false,
    // 青少年模式
    val teenMode: Boolean = false,
    // 欢迎屏已展示的版本（0=没看过）
    val welcomeShown: Int = 0,
    // 起卦计数
    val castCount: Int = 0,
)
