/*
 * Draws a VoiceIcon by passing its glyph name, size, colour and stroke width to ActionGlyph.
 */
package com.dorbevia.liuyao.ui.followup

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorbevia.liuyao.ui.common.ActionGlyph

/** 语音行图标：按 VoiceIcon 的字形绘制。 */
@Composable
fun VoiceGlyph(icon: VoiceIcon, color: Color, iconSize: Dp = 20.dp, lineWidth: Float = 1.4f) {
    ActionGlyph(icon.glyph, iconSize, color, lineWidth)
}
