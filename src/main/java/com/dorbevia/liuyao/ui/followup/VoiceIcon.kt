/*
 * Names the voice-row icons, each paired with its glyph name string.
 */
package com.dorbevia.liuyao.ui.followup

/** 语音行图标及其字形名称。 */
enum class VoiceIcon(val glyph: String) {
    Keyboard("keyboard"), Microphone("mic"), Speaker("speaker"), Muted("speakerOff")
}
