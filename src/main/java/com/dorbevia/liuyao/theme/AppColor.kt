/*
 * Serves themed colors from one object whose getters branch on a single flag, isLight, so changing
 * that flag switches the whole palette at once. isLight is backed by Compose mutableStateOf, so
 * Compose re-runs the composition or drawing that read it when the flag changes. Each getter
 * builds its Color again on every read rather than storing it, and several return the same value
 * in both modes. The helper functions apply alpha rules on top of these getters and read the
 * current mode when called.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * 颜色方案统一收口点：按 [isLight] 取亮 / 暗两套颜色。
 */
object AppColor {
    /**
     * 当前是否亮色方案。默认 true（亮色）。
     */
    var isLight: Boolean by mutableStateOf(true)

    /**
     * These are getters, not stored vals: a cached value would keep the mode that was current at
     * its first read and miss later changes to isLight.
     */
    val ink: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF110F0D)
    val ink2: Color get() = if (isLight) Color(0xFFF6F4F1) else Color(0xFF1A1614)
    val ink3: Color get() = if (isLight) Color(0xFFFFFDFA) else Color(0xFF241F1C)
    val gold: Color get() = if (isLight) Color(0xFF33302D) else Color(0xFFC9A45C)
    val goldHi: Color get() = if (isLight) Color(0xFF403B37) else Color(0xFFEBD398)
    val goldLo: Color get() = if (isLight) Color(0xFF2A2724) else Color(0xFF9A7636)
    /**
     * Same value in both modes; cinnabarHi and cinnabarGlow return this same value in light mode
     * and differ only in dark mode.
     */
    val cinnabar: Color get() = Color(0xFFB5402D)
    val cinnabarHi: Color get() = if (isLight) Color(0xFFB5402D) else Color(0xFFE0634A)
    val moon: Color get() = if (isLight) Color(0xFF33302D) else Color(0xFFEFE7D5)
    val moon2: Color get() = if (isLight) Color(0xFF5F5852) else Color(0xFFB9AE99)
    val moon3: Color get() = if (isLight) Color(0xFF7A716A) else Color(0xFF8E8475)
    val line: Color get() = if (isLight) Color(0xFFDDD8D3) else Color(0xFF5E574C)
    val silk: Color get() = Color(0xFFF2E8D3)
    val silkInk: Color get() = Color(0xFF2B2420)
    val silkInk2: Color get() = Color(0xFF5A4E45)
    val silkGold: Color get() = Color(0xFF6E5224)
    /**
     * The light value has a zero alpha byte in the ARGB long, so this hairline is fully
     * transparent in light mode, while dark mode keeps partial alpha.
     */
    val goldHairline: Color get() = if (isLight) Color(0x0033302D) else Color(0x47C9A45C)
    val silkFrame: Color get() = Color(0x99B5402D)
    val inkGlow: Color get() = if (isLight) Color(0xFFFFF6EC) else Color(0xFF1E1915)
    val inkHole: Color get() = if (isLight) Color(0xFFFFF4E8) else Color(0xFF15120F)
    val inkSheet: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF262120)
    val inkOrb: Color get() = if (isLight) Color(0xFFF6F4F1) else Color(0xFF2A2420)
    val inkPanelHi: Color get() = if (isLight) Color(0xFFF6F4F1) else Color(0xEB26201C)
    val inkPanelLo: Color get() = if (isLight) Color(0xFFF6F4F1) else Color(0xEB1A1614)
    /**
     * Translucent in both modes, because the alpha byte is below FF.
     */
    val inkTabBar: Color get() = if (isLight) Color(0xB8FFFFFF) else Color(0xDB110F0D)
    val widgetNight: Color get() = Color(0xFF1C1A22)
    val moonBody: Color get() = if (isLight) Color(0xFF403B37) else Color(0xFFD6CCB6)
    val onGold: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF1A1410)
    val goldPale: Color get() = if (isLight) Color(0xFF5F5852) else Color(0xFFF0DCA4)
    val goldGlow: Color get() = Color(0xFFF3E1AE)
    val goldGlowHot: Color get() = Color(0xFFFFF0C4)
    val goldHot: Color get() = Color(0xFFD8B46A)
    val goldEntry: Color get() = Color(0xFFFFF2C8)
    val goldSoft: Color get() = if (isLight) Color(0xFF403B37) else Color(0xFFB08D47)
    val goldDeep: Color get() = Color(0xFF7A5B27)
    val coinText: Color get() = Color(0xFF4A3410)
    val coinShade: Color get() = Color(0xFF3B2A10)
    val silkLine: Color get() = Color(0xFF5C4318)
    val silkHi: Color get() = Color(0xFFF5ECD9)
    val silkLo: Color get() = Color(0xFFEFE3CB)
    val cinnabarGlow: Color get() = if (isLight) Color(0xFFB5402D) else Color(0xFFC8503A)
    /**
     * Not pure black in light mode; shade() takes its tint from this getter, so changing it
     * recolors every light-mode shade.
     */
    val black: Color get() = if (isLight) Color(0xFF5A3214) else Color(0xFF000000)
    val white: Color get() = Color(0xFFFFFFFF)
    val accent: Color get() = if (isLight) Color(0xFFF2842D) else Color(0xFFC9A45C)
    val accentText: Color get() = if (isLight) Color(0xFFB5530F) else Color(0xFFC9A45C)
    val labelText: Color get() = if (isLight) Color(0xFF5F5852) else Color(0xFFC9A45C)
    val switchOn: Color get() = if (isLight) Color(0xFF33302D) else Color(0xFFC9A45C)
    val movingMark: Color get() = if (isLight) Color(0xFFF2842D) else Color(0xFFB5402D)
    val chosenMark: Color get() = if (isLight) Color(0xFFF2842D) else Color(0xFFEBD398)
    val chosenText: Color get() = if (isLight) Color(0xFFF2842D) else Color(0xFFEBD398)
    val chosenEdge: Color get() = if (isLight) Color(0xFFF2842D) else Color(0xB3C9A45C)
    /**
     * Block-bodied getter that makes the same light/dark choice as the one-line getters; the dark
     * result has alpha byte 00 and is fully transparent.
     */
    val radioFill: Color
        get() {
            if (isLight) return Color(0xFFF2842D)
            return Color(0x00EBD398)
        }
    val radioCore: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFFEBD398)
    val radioOff: Color
        get() {
            if (isLight) return Color(0xFF7A716A)
            return Color(0x47C9A45C)
        }
    val onAccent: Color get() = if (isLight) Color(0xFF33302D) else Color(0xFF1A1410)
    val hairline: Color get() = if (isLight) Color(0x2E33302D) else Color(0x1AC9A45C)
    val inkSheetLo: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFF1A1614)
    val inkGlass: Color get() = if (isLight) Color(0xB8FFFFFF) else Color(0xB8110F0D)
    val deleteFill: Color get() = if (isLight) Color(0xFFB5530F) else Color(0xFFB5402D)
    val deletePress: Color get() = if (isLight) Color(0xFF8E410C) else Color(0xFFE0634A)
    val onDelete: Color get() = if (isLight) Color(0xFFFFFFFF) else Color(0xFFF5ECD9)
    val castLine: Color get() = if (isLight) Color(0xFF33302D) else Color(0xFFC9A45C)
    val castLineHi: Color get() = if (isLight) Color(0xFF403B37) else Color(0xFFEBD398)
    val glyph: Color get() = if (isLight) Color(0xFF33302D) else Color(0xFFC9A45C)

    /** 仅调整 alpha 得新色（半透明） */
    fun alpha(color: Color, a: Float): Color = color.copy(alpha = a)

    /**
     * 遮罩着色基色（black）：暗色直接以 [a] 为不透明度；
     * 亮色下按 a × 0.4 取整到百分位再作不透明度。
     */
    fun shade(a: Float): Color {
        if (isLight) {
            // Example: a = 0.5 gives 20 / 100 = 0.2; a = 0.33 gives 13.2, rounded to 13, so 0.13;
            // any a below 0.0125 rounds to 0 and gives a fully transparent shade.
            val alpha = ((a * 40f).roundToInt()) / 100f
            return black.copy(alpha = alpha)
        }
        // Dark mode uses a directly, so the same a is 2.5 times as opaque as in light mode, before
        // rounding.
        return black.copy(alpha = a)
    }

    /**
     * 板面填充色（亮色 ink2 / 暗色 gold 按 [a] 透明）。
     */
    fun panel(a: Float): Color {
        // Light mode ignores a and returns the opaque ink2, so only dark mode varies with the
        // argument; wash() delegates here and follows the same rule.
        if (isLight) return ink2
        return gold.copy(alpha = a)
    }

    /** 淡染底色，与 [panel] 相同 */
    fun wash(a: Float): Color = panel(a)

    /** 分隔线：亮色 hairline，暗色 gold 按 [a] 透明 */
    fun rule(a: Float): Color {
        // Light mode ignores a; hairline already carries its own fixed alpha.
        if (isLight) return hairline
        return gold.copy(alpha = a)
    }

    /** 描边：亮色不描边（透明），暗色 gold 按 [a] 透明 */
    fun edge(a: Float): Color {
        // Light mode returns fully transparent for any a, so edges drawn with this color are
        // invisible there.
        if (isLight) return Color.Transparent
        return gold.copy(alpha = a)
    }

    /**
     * 选区底：accent 的 20% 不透明度。
     */
    fun selection(): Color = accent.copy(alpha = 0.2f)
}
