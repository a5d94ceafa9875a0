package com.dorbevia.liuyao.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.localModel
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.reveal.HexagramGlyph

// One casting record in the history list: hexagram, title, question, detail,
// receipt status and the follow-up actions.
@Composable
private fun Card(
    record: CastRecord,
    closing: Boolean,
    closingOutcome: String,
    collapse: Float,
    onOpen: () -> Unit,
    onReceipt: () -> Unit
) {
    val model = localModel.current
    // This reads the wall clock during composition. A record that crosses its due time keeps its
    // old state until the card recomposes.
    val due = HistoryPresentation.due(record, System.currentTimeMillis())
    // This label comes from the stored status even while closing. The stamp condition and the
    // receipt summary both depend on it.
    val receiptText = model.engine.required("model/Records", "receiptLabel", listOf(record.receiptStatus)).text
    // While closing, the stamp shows the outcome being recorded instead of the stored one.
    val outcome = if (closing) closingOutcome else record.receiptStatus
    val outcomeText = model.engine.required("model/Records", "receiptLabel", listOf(outcome)).text
    // The due-row text vanishes outright, with no fade, on the first frame that collapse rises
    // above zero while closing. At collapse zero, or when not closing, it stays fully visible.
    val hintAlpha = if (closing && collapse > 0f) 0f else 1f
    val shape = RoundedCornerShape(14.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .then(
                if (AppColor.isLight) Modifier
                else Modifier.clip(shape).border(1.dp, AppColor.edge(if (due) 0.28f else 0.16f), shape)
            )
    ) {
        val title = HistoryPresentation.title(record, model.settings.tradNames, model.engine)
        // Each test tag includes the record id, so tags stay unique across cards in the list.
        Row(
            Modifier
                .fillMaxWidth()
                .tap(label = title, onClick = { onOpen() })
                .padding(14.dp)
                .testTag("history-open-" + record.id),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The hexagram turns gold for due records, matching the category chip's colour.
            HexagramGlyph(
                record.values,
                Modifier,
                24.dp,
                3.dp,
                4.dp,
                3.dp,
                if (due) AppColor.gold else AppColor.moon2,
                AppColor.movingMark
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                GlyphText(
                    HistoryPresentation.title(record, model.settings.tradNames, model.engine),
                    Face.HexName,
                    AppTheme.fs(15f),
                    AppColor.moon,
                    letterSpacing = AppTheme.fs(1f),
                    maxLines = 2
                )
                // A blank question still fills the line with a fixed placeholder instead of
                // collapsing the row.
                GlyphText(
                    record.questionText.ifEmpty { "\u5fc3\u4e2d\u9ed8\u5ff5\u7684\u4e00\u4e8b" },
                    Face.Body,
                    AppTheme.fs(13f),
                    AppColor.moon2,
                    maxLines = 1
                )
                GlyphText(
                    HistoryPresentation.detail(record, model.settings.lunarTime, model.engine),
                    Face.BodyStrong,
                    AppTheme.fs(11f),
                    AppColor.moon3,
                    maxLines = 2
                )
                // This parses as (no receipt and a non-empty label) or closing. While closing, the
                // stamp therefore always shows, even if the record already has a receipt. When not
                // closing, an empty label hides it.
                if (!HistoryPresentation.hasReceipt(record) && receiptText.isNotEmpty() || closing) {
                    Box(
                        Modifier
                            .graphicsLayer { alpha = if (closing) collapse else 1f }
                            .border(1.dp, AppColor.gold.copy(alpha = 0.28f), RoundedCornerShape(3.dp))
                            .padding(horizontal = 4.dp)
                            .testTag("history-receipt-stamp-" + record.id)
                    ) {
                        GlyphText(
                            outcomeText,
                            Face.BodyStrong,
                            AppTheme.fs(11f),
                            if (outcome == "verified") AppColor.gold else AppColor.moon3
                        )
                    }
                }
            }
            GlyphText(
                record.category,
                Face.BodyStrong,
                AppTheme.fs(11f),
                if (due) AppColor.gold else AppColor.moon2,
                modifier = Modifier
                    .background(AppColor.wash(0f), CircleShape)
                    .border(1.dp, AppColor.edge(0.28f), CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp)
            )
        }

        // Copying the property to a local lets the null check smart-cast it for the receiptDate
        // call.
        val receiptAt = record.receiptAt
        // The summary needs both a timestamp and hasReceipt. Either one alone shows nothing.
        if (receiptAt != null && HistoryPresentation.hasReceipt(record)) {
            Column(
                Modifier
                    .padding(start = 14.dp, top = 4.dp, end = 14.dp, bottom = 12.dp)
                    .fillMaxWidth()
                    .background(AppColor.ink3.copy(alpha = 0.65f), RoundedCornerShape(10.dp))
                    .border(1.dp, AppColor.gold.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
                    .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row {
                    GlyphText(
                        "\u6700\u8fd1\u8fd1\u51b5",
                        Face.BodyStrong,
                        AppTheme.fs(11f),
                        AppColor.moon2,
                        modifier = Modifier.weight(1f)
                    )
                    // The separator is only added when the status label is non-empty, so an empty
                    // label leaves no dangling separator.
                    GlyphText(
                        HistoryPresentation.receiptDate(receiptAt, model.settings.lunarTime, model.engine) +
                            (if (receiptText.isEmpty()) "" else " \u00b7 " + receiptText),
                        Face.BodyStrong,
                        AppTheme.fs(11f),
                        AppColor.moon2
                    )
                }
                // An empty note falls back to a fixed line, so the block never renders a blank
                // row.
                GlyphText(
                    record.receiptNote.ifEmpty { "\u8fd9\u6b21\u53ea\u8bb0\u5f55\u4e86\u72b6\u6001" },
                    Face.Body,
                    AppTheme.fs(14f),
                    AppColor.moon,
                    maxLines = 2
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A minimum height of 44dp keeps the tap target usable even though the text
                    // inside is 12-size.
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .tap(label = "\u67e5\u770b\u5168\u90e8\u8bb0\u5f55", onClick = { model.showReceipts(record) })
                            .testTag("history-view-receipts-" + record.id),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        GlyphText(
                            "\u67e5\u770b\u5168\u90e8\u8bb0\u5f55 \u203a",
                            Face.BodyStrong,
                            AppTheme.fs(12f),
                            AppColor.moon2
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .tap(label = "\u8865\u5145\u8fd1\u51b5", onClick = { onReceipt() })
                            .testTag("history-add-receipt-" + record.id),
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        GlyphText(
                            "\u8865\u5145\u8fd1\u51b5",
                            Face.BodyStrong,
                            AppTheme.fs(12f),
                            AppColor.gold
                        )
                    }
                }
            }
        }

        // Due takes precedence. The plain prompt below only shows for records that are not due, so
        // a card never carries both prompts.
        if (due) {
            val dueShape = RoundedCornerShape(10.dp)
            // The row is sized by 1 - collapse, the mirror of the stamp's alpha. At collapse 0.25
            // this gets 0.75 and the stamp 0.25, so the stamp fades in as this row folds away.
            Box(Modifier.rowExtent(1f - collapse)) {
                Row(
                    Modifier
                        .padding(start = 14.dp, end = 14.dp, bottom = 12.dp)
                        .fillMaxWidth()
                        .heightIn(min = 44.dp)
                        .clip(dueShape)
                        .background(
                            Brush.horizontalGradient(
                                listOf(
                                    AppColor.cinnabarGlow.copy(alpha = 0.14f),
                                    AppColor.cinnabarGlow.copy(alpha = 0.03f)
                                )
                            )
                        )
                        .border(1.dp, AppColor.cinnabarHi.copy(alpha = 0.45f), dueShape)
                        .tap(
                            label = "\u56de\u770b\u8fd9\u4ef6\u4e8b\uff0c\u8bb0\u5f55\u8fd1\u51b5",
                            onClick = { onReceipt() }
                        )
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .testTag("history-receipt-due-" + record.id),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    StrokeIcon("time", 16.dp, AppColor.cinnabarHi, 1.35f)
                    GlyphText(
                        "\u56de\u770b\u8fd9\u4ef6\u4e8b \u00b7 \u540e\u6765\u600e\u4e48\u6837\u4e86\uff1f",
                        Face.BodyStrong,
                        AppTheme.fs(12f),
                        AppColor.moon,
                        modifier = Modifier.weight(1f).graphicsLayer { alpha = hintAlpha }
                    )
                    GlyphText(
                        "\u8bb0\u5f55\u8fd1\u51b5",
                        Face.BodyStrong,
                        AppTheme.fs(12f),
                        AppColor.cinnabarHi,
                        modifier = Modifier.graphicsLayer { alpha = hintAlpha }
                    )
                }
            }
        } else if (record.readingStatus == "done" && !HistoryPresentation.hasReceipt(record)) {
            // This is reached only when not due, the reading is "done" and no receipt exists yet.
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .heightIn(min = 44.dp)
                    .tap(label = "\u8bb0\u5f55\u8fd1\u51b5", onClick = { onReceipt() })
                    .padding(horizontal = 14.dp)
                    .testTag("history-record-receipt-" + record.id),
                contentAlignment = Alignment.Center
            ) {
                GlyphText(
                    "\u8bb0\u5f55\u8fd1\u51b5",
                    Face.BodyStrong,
                    AppTheme.fs(12f),
                    AppColor.gold
                )
            }
        }
    }
}
