/*
 * Shows a bottom sheet for recording how an earlier cast turned out. The user picks one of three
 * outcome keys and may add a short note, and then `save()` passes both to `model.reviews.receipt`.
 * The note, the local error and the chosen outcome are remembered per record id, so a different
 * record starts blank. The `saving` flag runs through the whole sheet: it locks the host, disables
 * the tiles, the field and the button, and makes taps no-ops. `ReceiptReference` summarizes the
 * cast, `dateLabel` formats timestamps and `ChoiceTile` draws each outcome. Every part switches to
 * a stacked layout when the font scale is above 1.
 */
package com.dorbevia.liuyao.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.model.RecordFailure
import com.dorbevia.liuyao.model.sourcePrefix
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.bottomRule
import com.dorbevia.liuyao.ui.common.choiceState
import com.dorbevia.liuyao.ui.common.fieldLabel
import com.dorbevia.liuyao.ui.common.placeholderSemantics
import com.dorbevia.liuyao.ui.common.SheetHost
import com.dorbevia.liuyao.ui.common.tap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch

/**
 * Valid outcome keys, used only to check `initialOutcome` in the effect below. The tiles repeat
 * these same literals, so renaming one means changing both places.
 */
private val Outcomes = listOf("progress", "unchanged", "released")

/**
 * The sheet is visible only while `record` is non-null. A save calls `onSaveBegan` first, which
 * may veto it by returning false. On success it calls `onCommitted` and then `onClose`.
 * `onSaveEnded` runs after every save that actually started.
 */
@Composable
fun ReceiptSheet(
    record: CastRecord?,
    initialOutcome: String = "progress",
    onClose: () -> Unit,
    onClosed: () -> Unit = {},
    sharedError: String? = null,
    onError: ((String) -> Unit)? = null,
    onSaveBegan: () -> Boolean = { true },
    onCommitted: (CastRecord, String) -> Unit = { _, _ -> },
    onSaveEnded: (Boolean) -> Unit = {},
) {
    val model = LocalModel.current
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Not keyed to the record id, so a save already in flight still counts as saving if the caller
    // swaps the record.
    var saving by remember { mutableStateOf(false) }
    // 按回执凭证本体归属：换一张凭证就是新的一开始，备注/错误/结果三件全由它携带。
    var note by remember(record?.id) { mutableStateOf("") }
    // Shown only when the caller passes no `sharedError`. A non-null `sharedError`, even an empty
    // one, hides it.
    var ownError by remember(record?.id) { mutableStateOf("") }
    val error = sharedError ?: ownError
    // Seeded from `initialOutcome` without validation. Only the effect below filters out unknown
    // keys.
    var outcome by remember(record?.id) { mutableStateOf(initialOutcome) }
    val sheetScale = AppTheme.fontScale()
    // Re-runs when the caller changes `initialOutcome` or the record. It is skipped while saving,
    // so the tile highlighted during a save keeps matching the outcome being written. An unknown
    // key such as "maybe" is ignored and the current choice is kept.
    LaunchedEffect(initialOutcome, record?.id) {
        if (!saving && initialOutcome in Outcomes) {
            outcome = initialOutcome
        }
    }

    // When the caller supplies `onError`, messages go only to the caller and `ownError` is left
    // untouched. Calling `fail("")` clears the error through whichever path is active.
    fun fail(message: String) {
        onError?.invoke(message)
        if (onError == null) ownError = message
    }

    // Tile taps do nothing while saving or while `AppLifecycle.windowActive` is false. An accepted
    // tap also plays the receipt haptic.
    fun select(value: String) {
        if (!saving && AppLifecycle.windowActive) {
            outcome = value
            services.feedback.haptic.play(AppHaptics.receiptOther)
        }
    }

    // Returns early with no callbacks when there is no record, a save is running, or the caller's
    // `onSaveBegan` refuses. In those cases `onSaveEnded` is never called either.
    fun save() {
        // The record and outcome are captured before launching, so a later recomposition cannot
        // change what gets written. The note field is disabled while saving, so reading `note`
        // inside the coroutine sees the same text.
        val currentRecord = record
        if (currentRecord == null || saving || !onSaveBegan()) return
        saving = true
        val savingOutcome = outcome
        scope.launch {
            // Becomes true as soon as `receipt` returns, before the commit and close callbacks
            // run.
            var succeeded = false
            try {
                model.reviews.receipt(currentRecord.id, savingOutcome, note)
                succeeded = true
                // Clears any earlier error message before the sheet is closed.
                fail("")
                onCommitted(currentRecord, savingOutcome)
                onClose()
            } catch (error: Exception) {
                // A duplicate receipt is recognized by comparing the exception message with
                // `RecordFailure.duplicateReceipt.message`. It then gets its own hint inviting
                // more text; any other failure gets a generic retry message.
                fail(
                    if (error.message == RecordFailure.duplicateReceipt.message) {
                        "这条近况已记下，可补充新的文字再保存。"
                    } else {
                        "近况保存失败，请重试。"
                    },
                )
            } finally {
                // Runs after both success and failure, releasing the lock and reporting the
                // result.
                saving = false
                onSaveEnded(succeeded)
            }
        }
    }

    // Passing `saving` as `locked` ties the host's lock to the save in progress. Dismiss requests
    // go straight to `onClose`.
    SheetHost(
        visible = record != null,
        onDismissRequest = onClose,
        onClosed = onClosed,
        locked = saving,
        tag = "receipt-sheet",
    ) {
        // When `record` is null the content renders nothing.
        val current = record ?: return@SheetHost

        // Emits the three tiles in a fixed order. The caller's layout and modifier decide whether
        // they stack or share a row.
        @Composable
        fun ChoiceTiles(modifier: Modifier) {
            ChoiceTile(
                label = "有进展",
                kind = "progress",
                selected = outcome == "progress",
                disabled = saving,
                sheetScale = sheetScale,
                modifier = modifier,
                onClick = { select("progress") },
            )
            ChoiceTile(
                label = "暂时没变化",
                kind = "unchanged",
                selected = outcome == "unchanged",
                disabled = saving,
                sheetScale = sheetScale,
                modifier = modifier,
                onClick = { select("unchanged") },
            )
            ChoiceTile(
                label = "已经放下",
                kind = "released",
                selected = outcome == "released",
                disabled = saving,
                sheetScale = sheetScale,
                modifier = modifier,
                onClick = { select("released") },
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, top = 4.dp, end = 24.dp, bottom = 34.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val due = current.remindAt
                // The event-focused heading appears only for a "waiting" receipt whose `remindAt`
                // has passed. A null `remindAt` is treated as `Long.MAX_VALUE`, so it never counts
                // as due. For example, `remindAt` = 1000 with now = 2000 picks "回看这件事"; every
                // other case reads "回看这一卦".
                val kicker =
                    if (current.receiptStatus == "waiting") {
                        if ((due ?: Long.MAX_VALUE) <= System.currentTimeMillis()) {
                            "回看这件事"
                        } else {
                            "回看这一卦"
                        }
                    } else {
                        "回看这一卦"
                    }
                // The reminder date is appended only when `remindAt` is set, for example " ·
                // 10月10日".
                val dateNote = due?.let { " · ${dateLabel(it)}" }.orEmpty()
                GlyphText(
                    text = kicker + dateNote,
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.accentText,
                    letterSpacing = AppTheme.fs(AppDecor.track(3f)),
                )
                GlyphText(
                    text = "${dateLabel(current.createdAt)}那一卦，后来怎么样了？",
                    face = Face.uiTitle,
                    size = AppTheme.fs(21f),
                    color = AppColor.moon,
                    modifier = Modifier.testTag("receipt-heading"),
                    letterSpacing = AppTheme.fs(2f),
                    lineHeight = AppTheme.fs(30f),
                )
            }

            // The planned-step panel appears only when the record carries a non-empty action plan.
            if (current.actionPlan.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(AppColor.ink2, RoundedCornerShape(12.dp))
                        .padding(16.dp)
                        .testTag("receipt-action-plan"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GlyphText(
                        text = "我准备做的一步",
                        face = Face.BodyStrong,
                        size = AppTheme.fs(12f),
                        color = AppColor.gold,
                    )
                    GlyphText(
                        text = current.actionPlan,
                        face = Face.Body,
                        size = AppTheme.fs(14f),
                        color = AppColor.moon2,
                        lineHeight = AppTheme.fs(26f),
                    )
                }
            }

            ReceiptReference(current, sheetScale > 1f)

            // Above font scale 1, the tiles stack at full width. Otherwise they split one row
            // equally through `weight(1f)`.
            if (sheetScale > 1f) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    ChoiceTiles(Modifier.fillMaxWidth())
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    ChoiceTiles(Modifier.weight(1f))
                }
            }

            GlyphText(
                text = "记录后不会自动再提醒，之后仍可补充近况。",
                face = Face.BodyStrong,
                size = AppTheme.fs(11f),
                color = AppColor.moon3,
                modifier = Modifier.fillMaxWidth(),
                lineHeight = AppTheme.fs(18f),
                textAlign = TextAlign.Center,
            )

            // Note
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GlyphText(
                    "一句话记下结果（可选）",
                    face = Face.BodyStrong,
                    size = AppTheme.fs(11f),
                    color = AppColor.moon3,
                    letterSpacing = AppTheme.fs(2f),
                )
                // The field height grows with the font scale but never drops below 44dp. At scale
                // 1.3 it is 57.2dp; at 0.85 it stays 44dp.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp * max(1f, sheetScale))
                        .bottomRule(0.35f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The Box stacks the placeholder under the text field, and the placeholder
                    // exists only while the note is empty.
                    if (note.isEmpty()) {
                        GlyphText(
                            text = "例：接了，十月十日入职，先带两个人",
                            face = Face.Body,
                            size = AppTheme.fs(14f),
                            color = AppColor.moon3,
                            modifier = Modifier.placeholderSemantics(),
                        )
                    }
                    // Every edit goes through `sourcePrefix(200)` before being stored, so `note`
                    // only ever holds that result.
                    BasicTextField(
                        value = note,
                        onValueChange = { note = it.sourcePrefix(200) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .fieldLabel("一句话记下结果（可选）")
                            .testTag("receipt-note"),
                        enabled = !saving,
                        textStyle = appTextStyle(Face.Body, AppTheme.fs(14f), AppColor.moon),
                        singleLine = true,
                        cursorBrush = SolidColor(AppColor.accent),
                    )
                }
            }

            // The error line appears only when the effective error, shared or local, is non-empty.
            if (error.isNotEmpty()) {
                GlyphText(
                    text = error,
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.cinnabarHi,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("receipt-error"),
                    textAlign = TextAlign.Center,
                )
            }

            // While saving, the button shows progress text and is inactive. `save()` also guards
            // against re-entry on its own.
            GoldButton(
                text = if (saving) "正在保存…" else "记入卦例",
                active = !saving,
                testTag = "receipt-submit",
                reduceMotion = model.reduceMotion,
                onClick = { save() },
            )
            GlyphText(
                text = "复盘记录只存在你的设备上，用来回看，不用来评判你",
                face = Face.BodyStrong,
                size = AppTheme.fs(11f),
                color = AppColor.moon3,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("receipt-disclaimer"),
                lineHeight = AppTheme.fs(18f),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * With the lunar setting on, returns the lunar month text followed by the day text taken from
 * `HistoryPresentation.lunar`. Otherwise it formats in the device time zone as "M月d日", so a
 * timestamp falling on 10 October gives "10月10日".
 */
@Composable
private fun dateLabel(value: Long): String {
    val model = LocalModel.current
    return if (model.settings.lunarTime) {
        val lunar = HistoryPresentation.lunar(value, model.engine)
        "${getText(get(lunar, "month"))}${getText(get(lunar, "day"))}"
    } else {
        SimpleDateFormat("M月d日", Locale.CHINA).format(Date(value))
    }
}

/**
 * Draws a silk-style card with the hexagram name, the question and the reading's headline. An
 * empty question falls back to a generic phrase, and a null reading gets a "no reading yet" line.
 */
@Composable
private fun ReceiptReference(record: CastRecord, atAccessibility: Boolean) {
    val model = LocalModel.current
    val name = record.name(model.settings.tradNames)
    val question =
        if (record.questionText.isEmpty()) {
            "心中默念的那件事"
        } else {
            "「${record.questionText}」"
        }
    val interpret =
        if (isNull(record.reading)) {
            "这一卦还没有解读"
        } else {
            "当时说：${getText(get(record.reading, "headline"))}"
        }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(AppColor.silkHi, AppColor.silkLo)),
                RoundedCornerShape(8.dp),
            )
            .testTag("receipt-reference"),
    ) {
        // 绢纹：内缘浅描边框。
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(4.dp)
                .border(
                    1.dp,
                    AppColor.silkFrame,
                    RoundedCornerShape(4.dp),
                ),
        )
        // The wide layout has a fixed height of 76dp and single-line name and question, so large
        // fonts would be clipped. The stacked branch has no height or line limits.
        if (atAccessibility) {
            // 大字号时改为竖排，避免横排双列被裁切。
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                GlyphText(
                    name,
                    face = Face.HexName,
                    size = AppTheme.fs(24f),
                    color = AppColor.silkInk,
                    letterSpacing = AppTheme.fs(3f),
                )
                GlyphText(question, face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.silkInk)
                GlyphText(interpret, face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.silkGold)
            }
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                GlyphText(
                    name,
                    face = Face.HexName,
                    size = AppTheme.fs(24f),
                    color = AppColor.silkInk,
                    letterSpacing = AppTheme.fs(3f),
                    maxLines = 1,
                    softWrap = false,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    GlyphText(question, face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.silkInk, maxLines = 1)
                    GlyphText(interpret, face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.silkGold, maxLines = 2)
                }
            }
        }
    }
}

/**
 * `mix` is 0 or 1 and drives both the fill and the border. A selected tile gets `panel(0.14)` and
 * `edge(0.70)`, or `chosenEdge` in the light theme. An unselected tile gets `panel(0.04)` and
 * `edge(0.22)`.
 */
@Composable
private fun ChoiceTile(
    label: String,
    kind: String,
    selected: Boolean,
    disabled: Boolean,
    sheetScale: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val mix = if (selected) 1f else 0f
    // Any kind other than "progress" or "unchanged" falls through to the check icon.
    val iconName =
        when (kind) {
            "progress" -> "sprout"
            "unchanged" -> "time"
            else -> "check"
        }
    // Clipping comes before the background and border so both follow the rounded shape. A disabled
    // tile is dimmed to 45% and also loses its tap through `tap(!disabled, ...)`. The test tag is
    // built from the label, not the kind.
    val tile = modifier.heightIn(min = 84.dp)
        .clip(shape)
        .background(AppColor.panel(0.04f + 0.10f * mix), shape)
        .then(
            if (selected && AppColor.isLight) {
                Modifier.border(1.dp, AppColor.chosenEdge, shape)
            } else {
                Modifier.border(1.dp, AppColor.edge(0.22f + 0.48f * mix), shape)
            },
        )
        .alpha(if (disabled) 0.45f else 1f)
        .choiceState(label, selected)
        .tap(!disabled, label, onClick)
        .testTag("choice-$label")

    val iconTint = if (selected) AppColor.chosenMark else AppColor.glyph
    val textColor = if (selected) AppColor.chosenText else AppColor.moon2

    // At large font scale, the tile becomes a padded row with the label taking the remaining
    // width. Otherwise it is a fixed 84dp column with the icon and label centered.
    if (sheetScale > 1f) {
        Row(
            modifier = tile.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StrokeIcon(iconName, size = 24.dp, color = iconTint)
            GlyphText(label, face = Face.chosen(selected), size = AppTheme.fs(14f), color = textColor, modifier = Modifier.weight(1f))
        }
    } else {
        Column(
            modifier = tile.height(84.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StrokeIcon(iconName, size = 24.dp, color = iconTint)
            GlyphText(label, face = Face.chosen(selected), size = AppTheme.fs(14f), color = textColor, textAlign = TextAlign.Center)
        }
    }
}
