package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.softShadow
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.reveal.HexagramGlyph
import com.dorbevia.liuyao.ui.reveal.SILK_LABEL

// Thin vertical rule along the left edge of the reading header, drawn behind its content.
private fun DrawScope.drawHeaderRule() {
    drawRect(AppColor.rule(0.28f), size = Size(2.dp.toPx(), size.height))
}

@Composable
private fun SilkSummary(record: CastRecord, anchor: SilkAnchor, modifier: Modifier, onOpenCard: () -> Unit) {
    val model = LocalModel.current
    val tradNames = model.settings.tradNames
    // Keyed on record.context, so the engine formats the summary again only when the context
    // changes, not on every recomposition.
    val s = remember(record.context) {
        model.engine.required("engine/format", "movingSummary", listOf(record.context)).text
    }
    val name = record.name(tradNames)
    // Name of the changed hexagram, switching between traditional and simplified forms with the
    // same setting used for the record's own name.
    val text = record.context.get("hexagram").get("changed").get(if (tradNames) "nameTrad" else "nameSimp").text
    val fontScale = AppTheme.fontScale()
    // The shadow is applied before the clip so the rounded clip does not cut it off; the inner
    // border uses a smaller radius because it is inset 4dp.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp)
            .heightIn(min = 76.dp)
            .then(anchor.modifier())
            .softShadow(
                AppColor.shade(0.45f),
                (if (AppColor.isLight) 16 else 30).dp,
                (if (AppColor.isLight) 5 else 14).dp,
                RoundedCornerShape(8.dp),
            )
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(AppColor.silkHi, AppColor.silkLo)))
            .tap(false, "$name，回到卦象卡", onOpenCard)
            .semantics { silkSummarySemantics(record, tradNames, this) }
            .testTag("reading-strip"),
    ) {
        // matchParentSize keeps this frame from affecting the box's measured size. It is declared
        // first, so it draws beneath the content.
        Box(Modifier.matchParentSize().padding(4.dp).border(1.dp, AppColor.cinnabar.copy(alpha = .6f), RoundedCornerShape(4.dp)))
        // Shared pieces, placed differently depending on the font scale.
        val glyph: @Composable () -> Unit = { silkSummaryGlyph(fontScale, record, tradNames, anchor) }
        val title: @Composable () -> Unit = { silkSummaryTitle(s, text) }
        // Only font scales above 1 get the stacked layout. At 1 or below, the single row is used.
        if (fontScale > 1f) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The weighted glyph pushes the hexagram and arrow to the row's end. In the
                    // compact row, the title column takes the weight instead.
                    Box(Modifier.weight(1f)) { glyph() }
                    // Only one branch is composed at a time, so the anchor's glyph modifier is
                    // attached to a single element.
                    HexagramGlyph(record.values, anchor.glyph.modifier(), 24.dp, 3.dp, 4.dp, 3.dp, AppColor.silkInk)
                    StrokeIcon("next", 14.dp, SILK_LABEL)
                }
                title()
                GlyphText("翻面看排盘", Face.BodyStrong, AppTheme.fs(12f), SILK_LABEL)
            }
        } else {
            Row(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .heightIn(min = 52.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                glyph()
                HexagramGlyph(record.values, anchor.glyph.modifier(), 24.dp, 3.dp, 4.dp, 3.dp, AppColor.silkInk)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    title()
                    GlyphText("翻面看排盘", Face.BodyStrong, AppTheme.fs(12f), SILK_LABEL)
                }
                StrokeIcon("next", 14.dp, SILK_LABEL)
            }
        }
    }
}
