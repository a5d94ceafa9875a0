package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.reveal.SILK_LABEL

/**
 * This overwrites any contentDescription already on the receiver. It uses the same name, in the
 * same simplified form, that the summary displays.
 */
private fun silkSummaryDescription(record: CastRecord, simplified: Boolean, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription =
                "${record.name(simplified)}，回到卦象卡"
}

@Composable
private fun silkSummaryName(
        fontScale: Float,
        record: CastRecord,
        simplified: Boolean,
        anchor: SilkAnchor,
) {
        // Above the default font scale the name is one text; otherwise each glyph is tied to its own anchor piece.
        if (fontScale > 1f) {
                GlyphText(record.name(simplified), Face.HexName, AppTheme.fs(26f), AppColor.silkInk, letterSpacing = AppTheme.fs(3f))
        } else {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                        var i = 0
                        // Iteration goes by UTF-16 char, so each char takes the next anchor.name
                        // entry. anchor.name must hold at least as many entries as the name has
                        // chars, or the indexing throws.
                        for (c in record.name(simplified)) {
                                GlyphText(
                                        c.toString(),
                                        Face.HexName,
                                        AppTheme.fs(26f),
                                        AppColor.silkInk,
                                        modifier = anchor.name[i++].modifier(),
                                )
                        }
                }
        }
}

@Composable
private fun silkSummaryMeaning(meaning: String, resolved: String) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                GlyphText(meaning, Face.BodyStrong, AppTheme.fs(12f), SILK_LABEL)
                // An empty resolved drops the arrow line entirely, so only the meaning shows.
                if (resolved.isNotEmpty()) GlyphText("→ $resolved", Face.HexName, AppTheme.fs(12f), SILK_LABEL)
        }
}
