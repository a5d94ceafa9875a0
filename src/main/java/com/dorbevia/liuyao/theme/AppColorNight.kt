/*
 * Holds a fixed night palette as plain vals, and each value matches the dark branch of the
 * AppColor getter with the same name. Unlike AppColor, it never reads isLight and is not backed by
 * Compose state. Its colors therefore stay dark whatever the current mode, and reading them
 * triggers no recomposition.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.graphics.Color

/**
 * Each value is built once, when the object is initialized, and not on every read as AppColor's
 * getters do.
 */
object AppColorNight {
    /**
     * Values are duplicated, not shared: editing one here leaves AppColor's dark branch unchanged,
     * and editing AppColor leaves this one unchanged.
     */
    val ink = Color(0xFF110F0D)
    val ink2 = Color(0xFF1A1614)
    val ink3 = Color(0xFF241F1C)
    val gold = Color(0xFFC9A45C)
    val goldHi = Color(0xFFEBD398)
    val goldLo = Color(0xFF9A7636)
    val cinnabar = Color(0xFFB5402D)
    val cinnabarHi = Color(0xFFE0634A)
    val moon = Color(0xFFEFE7D5)
    val moon2 = Color(0xFFB9AE99)
    val moon3 = Color(0xFF8E8475)
    val line = Color(0xFF5E574C)
    val silk = Color(0xFFF2E8D3)
    val silkInk = Color(0xFF2B2420)
    val silkInk2 = Color(0xFF5A4E45)
    val silkGold = Color(0xFF6E5224)
    val goldHairline = Color(0x47C9A45C)
    val silkFrame = Color(0x99B5402D)
    val inkGlow = Color(0xFF1E1915)
    val inkHole = Color(0xFF15120F)
    val inkSheet = Color(0xFF262120)
    val inkOrb = Color(0xFF2A2420)
    /**
     * inkPanelHi, inkPanelLo, inkTabBar and inkGlass have an alpha byte below FF and are
     * translucent.
     */
    val inkPanelHi = Color(0xEB26201C)
    val inkPanelLo = Color(0xEB1A1614)
    val inkTabBar = Color(0xDB110F0D)
    val widgetNight = Color(0xFF1C1A22)
    val moonBody = Color(0xFFD6CCB6)
    val onGold = Color(0xFF1A1410)
    val goldPale = Color(0xFFF0DCA4)
    val goldGlow = Color(0xFFF3E1AE)
    val goldGlowHot = Color(0xFFFFF0C4)
    val goldHot = Color(0xFFD8B46A)
    val goldEntry = Color(0xFFFFF2C8)
    val goldSoft = Color(0xFFB08D47)
    val goldDeep = Color(0xFF7A5B27)
    val coinText = Color(0xFF4A3410)
    val coinShade = Color(0xFF3B2A10)
    val silkLine = Color(0xFF5C4318)
    val silkHi = Color(0xFFF5ECD9)
    val silkLo = Color(0xFFEFE3CB)
    val cinnabarGlow = Color(0xFFC8503A)
    val black = Color(0xFF000000)
    val white = Color(0xFFFFFFFF)
    val accent = Color(0xFFC9A45C)
    val accentText = Color(0xFFC9A45C)
    val labelText = Color(0xFFC9A45C)
    val switchOn = Color(0xFFC9A45C)
    val movingMark = Color(0xFFB5402D)
    val chosenMark = Color(0xFFEBD398)
    val chosenText = Color(0xFFEBD398)
    val chosenEdge = Color(0xB3C9A45C)
    /**
     * Alpha byte 00: fully transparent even though it carries RGB components.
     */
    val radioFill = Color(0x00EBD398)
    val radioCore = Color(0xFFEBD398)
    val radioOff = Color(0x47C9A45C)
    val onAccent = Color(0xFF1A1410)
    val hairline = Color(0x1AC9A45C)
    val inkSheetLo = Color(0xFF1A1614)
    val inkGlass = Color(0xB8110F0D)
    val deleteFill = Color(0xFFB5402D)
    val deletePress = Color(0xFFE0634A)
    val onDelete = Color(0xFFF5ECD9)
    val castLine = Color(0xFFC9A45C)
    val castLineHi = Color(0xFFEBD398)
    val glyph = Color(0xFFC9A45C)

    /** 仅调整 alpha 得新色（半透明） */
    fun alpha(color: Color, a: Float): Color = color.copy(alpha = a)
}
