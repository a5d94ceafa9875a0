package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.horizontalOutset
import com.dorbevia.liuyao.ui.common.localModel

/**
 * Header for a reading: the question context, then the SilkSummary for the same record and anchor.
 */
@Composable
private fun ReadingHeader(
    record: CastRecord,
    needsClarify: Boolean,
    anchor: SilkAnchor,
    onOpenCard: () -> Unit,
) {
    val model = localModel.current
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Column(
            modifier = Modifier.padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (needsClarify) {
                GlyphText(
                    "心中默念 · 未写问题",
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.moon3,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GlyphText(
                        "所问",
                        face = Face.BodyStrong,
                        size = AppTheme.fs(12f),
                        color = AppColor.moon3,
                    )
                    // The subcategory is appended with " · " only when it is non-empty: category
                    // "A" with subcategory "B" shows "A · B", and with none shows just "A".
                    GlyphText(
                        record.category + (get(get(record.context, "question"), "subcategory").getText().takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()),
                        face = Face.BodyStrong,
                        size = AppTheme.fs(12f),
                        color = AppColor.moon2,
                    )
                }
            }
            // An empty question shows the fixed placeholder; any other question is wrapped in
            // corner brackets.
            GlyphText(
                if (record.questionText.isEmpty()) "心中默念的那一件事" else "「${record.questionText}」",
                face = Face.uiTitle,
                size = AppTheme.fs(20f),
                color = AppColor.moon,
                modifier = Modifier.testTag("reading-question"),
                letterSpacing = AppTheme.fs(1f),
                lineHeight = AppTheme.fs(30f),
            )
            val qSlot = get(record.context, "question")
            // The bordered block is composed only when there is at least one answer to show, so an
            // empty column never draws a bare rule.
            if (record.clarification.isNotEmpty() || get(qSlot, "detailAnswer").getText().isNotEmpty()) {
                // Padding comes after drawBehind, so the rule is drawn at the column's outer left
                // edge while the text is indented 12dp from it.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .drawBehind {
                                // Thin vertical rule along the left edge of the answers block
                                val strokeWidth = 1.dp.toPx()
                                // Centring the stroke at half its width keeps the whole 1dp line
                                // at x >= 0 instead of half of it lying left of the column.
                                drawLine(
                                    color = AppColor.moonLine,
                                    start = Offset(strokeWidth / 2f, 0f),
                                    end = Offset(strokeWidth / 2f, size.height),
                                    strokeWidth = strokeWidth,
                                )
                            }
                            .padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (record.clarification.isNotEmpty()) {
                        // ifBlank maps a whitespace-only prompt to null, so the generic label is
                        // used instead of "解卦人问 · " followed by blanks.
                        val clarifyPromptText = get(qSlot, "clarificationPrompt").getText().ifBlank { null }
                        GlyphText(
                            if (clarifyPromptText == null) "想问清的重点" else "解卦人问 · $clarifyPromptText",
                            face = Face.BodyStrong,
                            size = AppTheme.fs(12f),
                            color = AppColor.moon3,
                        )
                        GlyphText(
                            record.clarification,
                            face = Face.Body,
                            size = AppTheme.fs(13f),
                            color = AppColor.moon2,
                        )
                    }
                    // Uses isNotEmpty rather than isNotBlank, so a whitespace-only answer still
                    // shows its label.
                    if (get(qSlot, "detailAnswer").getText().isNotEmpty()) {
                        val detailPromptText = get(qSlot, "detailPrompt").getText().ifBlank { null }
                        GlyphText(
                            if (detailPromptText == null) "补充情况" else "解卦人问 · $detailPromptText",
                            face = Face.BodyStrong,
                            size = AppTheme.fs(12f),
                            color = AppColor.moon3,
                        )
                        GlyphText(
                            get(qSlot, "detailAnswer").getText(),
                            face = Face.Body,
                            size = AppTheme.fs(13f),
                            color = AppColor.moon2,
                        )
                    }
                }
            }
        }
        SilkSummary(
            record = record,
            anchor = anchor,
            modifier = Modifier.padding(top = 18.dp).horizontalOutset(4.dp),
            onOpenCard = onOpenCard,
        )
    }
}
