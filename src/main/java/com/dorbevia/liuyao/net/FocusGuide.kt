/*
 * Pairs a focus prompt with its candidate replies, as produced by decodeFocusGuide.
 */
package com.dorbevia.liuyao.net

data class FocusGuide(
    val prompt: String, val replies: List<String>
)
