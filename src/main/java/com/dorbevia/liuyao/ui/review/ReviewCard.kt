/*
 * Shows the review-reminder panel for one cast record: it sets, changes or clears the reminder
 * date and opens the follow-up note ("receipt") views. ReviewCard keeps the UI state and passes
 * getter and setter lambdas to each ReviewOption, so every option shares one busy flag and one
 * error message. The custom-date option opens DateWheelSheet, which drives a snapping Wheel and
 * hands the chosen day to reviewChangeDate. Every save runs as a coroutine in the card's scope
 * and is skipped while another save is still running.
 */
package com.dorbevia.liuyao.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.receiptHistory
import com.dorbevia.liuyao.sys.ReviewService
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.SheetHost
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.reading.ReadingTailCard
import com.dorbevia.liuyao.ui.reading.ReadingTailDivider
import com.dorbevia.liuyao.ui.reading.ReadingTailReveal
import com.dorbevia.liuyao.ui.reading.ReadingTailRow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

// Scroll offset (px) past which the wheel counts the next row as centred.
private const val ROW_HALF_PX = 60
/**
 * Height of one wheel row; the wheel is five rows tall, with two rows of padding above and below
 * so the chosen row sits in the middle slot.
 */
private val ROW = 44.dp

@Composable
fun ReviewCard(castId: String, modifier: Modifier = Modifier) {
    val model = LocalModel.current
    // Emits nothing at all when no record with this id exists.
    val record = model.records.firstOrNull { it.id == castId } ?: return
    val scope = rememberCoroutineScope()
    // Kept across configuration changes and keyed on castId, so switching to another cast
    // collapses the panel again.
    var expanded by rememberSaveable(castId) { mutableStateOf(false) }
    var dateVisible by remember { mutableStateOf(false) }
    var receipt by remember { mutableStateOf<CastRecord?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        GlyphText(
            "回看这件事",
            face = Face.BodyStrong,
            size = AppTheme.fs(18f),
            color = AppColor.moon,
            modifier = Modifier.testTag("review-title")
        )
        ReadingTailCard(Modifier.testTag("reading-yingqi")) {
            ReadingTailRow(
                title = if (record.remindAt == null) "提醒我回来看看" else "回看提醒",
                tag = "review-reminder-toggle",
                state = record.remindAt?.let { SimpleDateFormat("M月d日 · HH:mm", Locale.CHINA).format(Date(it)) + " · 修改" } ?: "设置",
                expanded = expanded,
                stateColor = AppColor.accentText
            ) { expanded = !expanded }
            ReadingTailReveal(expanded) {
                Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // The codes are 3 and 7 for days ahead, -1 to open the date sheet and 0 to
                        // clear; the lambdas let each option read and write the card's own state.
                        ReviewOption("三天后", 3, Modifier.weight(1f), scope, model, castId, record, { busy }, { busy = it }, { dateVisible = true }, { error = it }, { expanded = it })
                        ReviewOption("一周后", 7, Modifier.weight(1f), scope, model, castId, record, { busy }, { busy = it }, { dateVisible = true }, { error = it }, { expanded = it })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        ReviewOption("自选日期", -1, Modifier.weight(1f), scope, model, castId, record, { busy }, { busy = it }, { dateVisible = true }, { error = it }, { expanded = it })
                        ReviewOption("不提醒", 0, Modifier.weight(1f), scope, model, castId, record, { busy }, { busy = it }, { dateVisible = true }, { error = it }, { expanded = it })
                    }
                    // The hint depends on whether a reminder exists and, if it does, whether
                    // calendar reminders are on in settings.
                    GlyphText(
                        if (record.remindAt == null) "默认不提醒，选日期后写入系统日历。"
                        else if (model.settings.reminderOn) "到时回来记一笔，也可以随时改期。"
                        else "已保留复盘日期；日历提醒未开启。",
                        face = Face.BodyStrong,
                        size = AppTheme.fs(11f),
                        color = AppColor.moon3,
                        lineHeight = AppTheme.fs(20f)
                    )
                }
            }
            if (error.isNotEmpty()) {
                GlyphText(error, face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.accentText, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp).testTag("review-error"))
            }
            // The history row appears only after a follow-up note has been saved at least once.
            if (record.receiptAt != null) {
                ReadingTailDivider()
                ReadingTailRow("查看近况记录", "reading-view-receipts") {
                    // A failed read opens an info dialog instead of letting the click handler
                    // throw.
                    try {
                        model.info("近况记录", model.receiptHistory(castId))
                    } catch (failure: Exception) {
                        model.info("暂时无法读取", "近况记录读取失败，请稍后重试。")
                    }
                }
            }
            ReadingTailDivider()
            ReadingTailRow("记录近况", "reading-record-receipt", detail = "保存后，可在卦例中查看近况记录") {
                // The load runs only while no sheet is open; a non-null receipt opens ReceiptSheet
                // below, and closing it resets the value to null.
                if (receipt == null) {
                    try {
                        receipt = model.loadReceiptRecord(castId)
                    } catch (failure: Exception) {
                        model.info("暂时无法打开", "近况记录读取失败，请稍后重试。")
                    }
                }
            }
        }
    }
    // The sheet closes first; a pick made while another save is running is dropped, not queued.
    DateWheelSheet(dateVisible, record.remindAt, { dateVisible = false }) {
        dateVisible = false
        if (!busy) {
            busy = true
            scope.launch {
                try {
                    reviewChangeDate(model, castId, it)
                    error = ""
                    expanded = false
                } catch (failure: Exception) {
                    // Only messages that mention the calendar or the date are shown as they are;
                    // any other failure gets the generic retry text.
                    error = failure.message?.takeIf { "日历" in it || "日期" in it } ?: "日历提醒未保存，请重试"
                } finally {
                    busy = false
                }
            }
        }
    }
    ReceiptSheet(receipt, onClose = { receipt = null })
}

@Composable
private fun ReviewOption(title: String, days: Int, modifier: Modifier, scope: CoroutineScope, model: AppModel, castId: String, record: CastRecord, busy: () -> Boolean, setBusy: (Boolean) -> Unit, openDate: () -> Unit, setError: (String) -> Unit, setExpanded: (Boolean) -> Unit) {
    // Works out which option to highlight. With no reminder, only "no reminder" (0) is selected.
    // Otherwise the 3-day and 7-day times are rebuilt from the current clock through ReviewService
    // and compared for exact equality. The custom option (-1) lights up when the stored time
    // matches neither.
    val remindAt = record.remindAt
    val selected = when {
        remindAt == null -> days == 0
        days == 0 -> false
        else -> {
            val now = System.currentTimeMillis()
            val threeDays = ReviewService.reviewTime(ReviewService.addDays(now, 3))
            val oneWeek = ReviewService.reviewTime(ReviewService.addDays(now, 7))
            when (days) {
                3 -> remindAt == threeDays
                7 -> remindAt == oneWeek
                else -> remindAt != threeDays && remindAt != oneWeek
            }
        }
    }
    // While busy, the option is dimmed to 55% and its tap is turned off. In light theme, a
    // selected option uses the dedicated chosen-edge colour instead of a stronger plain edge.
    Box(modifier.heightIn(min = 44.dp).graphicsLayer { alpha = if (busy()) 0.55f else 1f }.background(AppColor.panel(if (selected) 0.12f else 0.025f), RoundedCornerShape(10.dp)).border(1.dp, if (selected && AppColor.isLight) AppColor.chosenEdge else AppColor.edge(if (selected) 0.55f else 0.18f), RoundedCornerShape(10.dp)).tap(enabled = !busy(), label = title) {
        // Opening the date sheet skips the busy check; the sheet's own save callback does that
        // check.
        if (days == -1) openDate()
        else if (!busy()) {
            setBusy(true)
            scope.launch {
                try {
                    // Both calls suspend. Success clears the error and collapses the panel; the
                    // finally block always releases busy.
                    if (days == 0) reviewCancel(model, castId) else reviewAddDays(model, castId, days)
                    setError("")
                    setExpanded(false)
                } catch (failure: Exception) {
                    setError(failure.message?.takeIf { "日历" in it || "日期" in it } ?: "日历提醒未保存，请重试")
                } finally {
                    setBusy(false)
                }
            }
        }
    }.padding(horizontal = 13.dp, vertical = 11.dp).testTag("review-option-$days"), Alignment.Center) {
        GlyphText(title, face = Face.BodyStrong, size = AppTheme.fs(12f), color = if (selected) AppColor.accent else AppColor.moon2)
    }
}

@Composable
fun DateWheelSheet(visible: Boolean, initial: Long?, onClose: () -> Unit, onPick: (Long) -> Unit) {
    val model = LocalModel.current
    // Start from tomorrow once it is 20:00 or later.
    val now = remember(visible) {
        Calendar.getInstance().apply {
            if (get(Calendar.HOUR_OF_DAY) >= 20) add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }
    // There are 366 consecutive day starts, and index 0 is the start day itself.
    val dates = remember(now) { (0 until 366).map { ReviewService.addDays(now, it) } }
    // A stored reminder earlier than the start day is replaced by the start day. A reminder later
    // on the start day itself is kept, because it is not before midnight.
    var value by remember(visible) { mutableLongStateOf(initial?.takeIf { it >= now } ?: now) }
    SheetHost(visible, onClose, tag = "review-date-sheet", scrollContent = false) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            GlyphText("选择日期", face = Face.Title, size = AppTheme.fs(19f), color = AppColor.moon, letterSpacing = AppTheme.fs(2f))
            GlyphText("到时回看这件事，有哪些变化", face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.moon2)
            // The initial row is matched by calendar day. A value beyond the 366-day range falls
            // back to row 0.
            val selectedIndex = remember(visible) { dates.indexOfFirst { sameDay(it, value) }.coerceAtLeast(0) }
            // The wheel reports its centre row once as soon as it starts collecting, so value is
            // immediately overwritten with that day's midnight. Any time of day carried by the
            // initial reminder is therefore dropped.
            Wheel(dates.map { SimpleDateFormat("yyyy年M月d日 EEE", Locale.CHINA).format(Date(it)) }, selectedIndex) { value = dates[it] }
            // Sends the selected day's start; the model decides the time of day that gets stored.
            GoldButton("保存日期", testTag = "review-date-save", reduceMotion = model.reduceMotion) { onPick(value) }
        }
    }
}

/**
 * Compares year and day-of-year in the default time zone, so any two times on the same local date
 * match.
 */
private fun sameDay(a: Long, b: Long): Boolean { val ca = Calendar.getInstance().apply { timeInMillis = a }; val cb = Calendar.getInstance().apply { timeInMillis = b }; return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR) }

@Composable
private fun Wheel(labels: List<String>, initial: Int, onSelected: (Int) -> Unit) {
    // Because of the two-row content padding, the first visible item is the one drawn in the
    // centre slot.
    val state = rememberLazyListState(initial)
    // Moves to the next row once the top row has scrolled more than ROW_HALF_PX pixels. For
    // example, index 10 with offset 70 gives centre 11.
    val center = remember { derivedStateOf { state.firstVisibleItemIndex + if (state.firstVisibleItemScrollOffset > ROW_HALF_PX) 1 else 0 } }
    // Emits on every change of the centre row, including the starting value, and clamps it to a
    // valid label index.
    LaunchedEffect(state) { snapshotFlow { center.value }.collect(WheelSelectCollector(onSelected, labels)) }
    Box(Modifier.fillMaxWidth().height(ROW * 5f).testTag("dialog-date"), Alignment.Center) {
        // A fixed bordered box behind the list marks the centre slot.
        Box(Modifier.fillMaxWidth().height(ROW).border(1.dp, AppColor.edge(0.18f), RoundedCornerShape(10.dp)))
        // Snap flinging makes the list settle on row boundaries, so the centre row lines up with
        // the marked slot.
        LazyColumn(Modifier.fillMaxWidth().height(ROW * 5f), state, contentPadding = PaddingValues(vertical = ROW * 2f), flingBehavior = rememberSnapFlingBehavior(state)) {
            // Text size falls off with distance from the centre row: 19 for the centre, 15 for its
            // neighbours and 12 for the rest. Only the centre row is drawn in the highlight
            // colour.
            items(labels.size) { index -> val distance = abs(index - center.value); Box(Modifier.fillMaxWidth().height(ROW), Alignment.Center) { GlyphText(labels[index], face = Face.Body, size = AppTheme.fs(if (distance == 0) 19f else if (distance == 1) 15f else 12f), color = if (distance == 0) AppColor.goldHi else AppColor.moon3, textAlign = TextAlign.Center) } }
        }
    }
}

suspend fun reviewAddDays(model: AppModel, castId: String, days: Int) {
    // The new date counts from the current time, not the existing review date.
    model.reviews.changeDate(
        castId,
        ReviewService.addDays(System.currentTimeMillis(), days),
    )
}

/**
 * Cancelling the review for castId is handed entirely to model.reviews.
 */
suspend fun reviewCancel(model: AppModel, castId: String) {
    model.reviews.cancel(castId)
}

/**
 * Replaces the review date for castId with an absolute epoch-millisecond instant.
 */
suspend fun reviewChangeDate(model: AppModel, castId: String, epochMillis: Long) {
    model.reviews.changeDate(castId, epochMillis)
}

private class WheelSelectCollector(
    private val onSelected: (Int) -> Unit,
    private val items: List<String>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Clamps to a valid index (7 with 3 items gives 2); items must be non-empty, since
        // coerceIn(0, -1) throws.
        onSelected(value.coerceIn(0, items.lastIndex))
    }
}
