/*
 * Renders the history tab of cast records and ties the receipt sheet's save-and-close flow to list
 * updates. HistoryScreen owns the shared state: the swiped-open row id, the deleting id, the
 * saving flag, the closing id and outcome, and the close progress. It passes that state down
 * through the page body, the list and each card, where plain functions read and write it. Record
 * lists reach HistoryListState through an initial apply, a snapshotFlow collector and explicit
 * applies after refreshes. Both the collector and refresh stand still while a save runs or a
 * closing id is set. When a due record's outcome is committed in the foreground, its card animates
 * a close progress from 0 to 1 after the sheet closes; then the id is cleared, the records are
 * reloaded and the list is reapplied.
 */
package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryMonth
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.Panel
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.model.receiptHistory
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.CircleIconButton
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.GoldText
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.bottomRule
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.reveal.HexagramGlyph
import androidx.compose.animation.core.EaseInOut
import com.dorbevia.liuyao.ui.review.ReceiptSheet
import com.dorbevia.liuyao.ui.tabBarInset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

@Composable
fun HistoryScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Built once and never rebuilt, because remember has no keys. It gets a lambda that reads
    // model.historySearch, so it can read the current search text on demand instead of holding a
    // copy.
    val list = remember { HistoryListState { model.historySearch } }
    // Shared by the page's error block and the receipt sheet (as sharedError), so a message set in
    // either place shows in whichever is visible.
    val errorMessage = remember { mutableStateOf("") }
    // The record handed to ReceiptSheet; a non-null value also hides the page's error block.
    val receipt = remember { mutableStateOf<CastRecord?>(null) }
    // Id of the row whose delete action is revealed, or null when none is; at most one row is open
    // at a time.
    val swipeOpen = remember { mutableStateOf<String?>(null) }
    // Set to the row id when the delete panel opens. The panel effect below clears it, together
    // with the revealed row, once the panel is gone.
    val deletingId = remember { mutableStateOf<String?>(null) }
    // True between the sheet's save start and save end. While it is true, refresh returns early
    // and the collector skips applying records.
    val saving = remember { mutableStateOf(false) }
    // Id of the record whose close animation is pending; an empty string means none. A non-empty
    // value blocks refresh, tryBeginRefresh, openReceipt and the collector, just as saving does.
    val closing = remember { mutableStateOf("") }
    // Outcome shown on the closing card's stamp. It starts as "progress" and is replaced in
    // onOutcomeSaved.
    val receiptPhase = remember { mutableStateOf("progress") }
    // Runs from 0 to 1 during the close animation and is read by every card as its collapse value.
    val closeProgress = remember { Animatable(0f) }
    // Example: with reduced motion off, the app in the foreground, tab 1 selected and an empty
    // path, this is true; opening any route makes the path non-empty and turns it false.
    val foreground = !model.reduceMotion && AppLifecycle.foreground && model.tab == 1 && model.path.isEmpty()
    val records = list.records
    val visible = list.visible

    // Keyed on foreground, so every change pushes the new permission into the list state.
    LaunchedEffect(foreground) { list.setAllowed(foreground) }
    // Runs once per entry into the composition: it first applies the records the model already
    // holds, then reloads them through refresh.
    LaunchedEffect(Unit) {
        list.apply(model.records.toList(), scope)
        refresh(model, saving, closing, errorMessage)
    }
    // snapshotFlow emits a fresh copy whenever model.records changes to an unequal value. The
    // collector drops emissions that arrive mid-save or mid-close, and the later explicit apply
    // covers them.
    LaunchedEffect(Unit) {
        snapshotFlow { model.records.toList() }
            .collect(HistoryApplyCollector(list, scope, saving, closing))
    }
    // Keyed on the requested id. Resetting it to "" below re-runs this effect, which then returns
    // at the empty check.
    LaunchedEffect(model.pendingReceiptId) {
        val id = model.pendingReceiptId
        if (id.isEmpty()) return@LaunchedEffect
        // The id is consumed before loading, so a failed or not-yet-due record is not retried on
        // its own.
        model.pendingReceiptId = ""
        try {
            val candidate = model.loadReceiptRecord(id)
            // Only a record that is due at the model's clock opens the sheet; a record that is not
            // due is dropped without a message.
            if (HistoryPresentation.due(candidate, model.clockNow)) {
                receipt.value = candidate
            }
        } catch (_: Exception) {
            errorMessage.value = "这条提醒暂时无法打开，请重试。"
        }
    }
    // Fires on every panel change. When the panel has closed (null) while a delete was pending,
    // whether it was confirmed or cancelled, the swiped row is folded back and the pending id is
    // dropped.
    LaunchedEffect(model.panel) {
        if (model.panel == null && deletingId.value != null) {
            swipeOpen.value = null
            deletingId.value = null
        }
    }
    PageFrame("例", Modifier.testTag("page-history")) {
        historyScreenPageContent(list, records, visible, model, scope, errorMessage, receipt, saving, closing, services, swipeOpen, deletingId, closeProgress, receiptPhase)
    }
    // Callback order in one save: onSaveBegan claims the saving flag, onCommitted may mark the
    // record as closing, onSaveEnded releases the flag, and onClosed starts the close animation if
    // an id was marked.
    ReceiptSheet(
        record = receipt.value,
        initialOutcome = model.pendingReceiptOutcome,
        onClose = { clearSelectedRecord(receipt) },
        onClosed = { confirmPendingReceipt(model, scope, closing, foreground, closeProgress, list, saving, errorMessage) },
        sharedError = errorMessage.value,
        onError = { errorMessage.value = it },
        onSaveBegan = { tryBeginRefresh(saving, closing) },
        // While the id is non-empty, the sheet is treated as saving.
        onCommitted = { candidate, category -> onOutcomeSaved(foreground, closing, receiptPhase, candidate, category) },
        onSaveEnded = { onRefreshFinished(list, model, scope, saving, closing, receiptPhase, it) },
    )
}

// Body of the history page: title row with summary and filter button, active-filter row,
// error block with retry, the record list area and a closing hint line.
@Composable
internal fun historyScreenPageContent(
    state: HistoryListState,
    records: List<CastRecord>,
    filtered: List<CastRecord>,
    model: AppModel,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    selectedState: MutableState<CastRecord?>,
    loadingState: MutableState<Boolean>,
    closing: MutableState<String>,
    services: AppServices,
    swipeOpen: MutableState<String?>,
    deletingId: MutableState<String?>,
    closeProgress: Animatable<Float, AnimationVector1D>,
    receiptPhase: MutableState<String>,
) {
    // Column order is title row, optional filter row, optional search block, optional error block,
    // the weighted list area and the hint line. Only the list area takes the leftover height.
    Column(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // ── 标题行（左：标题+摘要，右：筛选按钮）──────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, top = 58.dp + 8.dp, bottom = 26.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Weight 1 lets the title column take all width except the filter button, which sits
            // at the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GoldText("卦例", 40f, spacing = 4f)
                // The summary is worked out from all records, not the filtered ones, and uses the
                // wall clock read at each recomposition.
                GlyphText(
                    HistoryPresentation.summary(records, System.currentTimeMillis(), model.engine),
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.moon3,
                    letterSpacing = AppTheme.fs(2f),
                    modifier = Modifier.testTag("history-summary"),
                )
            }
            // The filter button exists only when there is at least one record.
            if (records.isNotEmpty()) {
                // "全部" is the category value meaning no filter; every filter check in this file
                // compares against it.
                val allCat = state.category == "全部"
                // Example: with category "全部" the border alpha is 0.28 and the label reads as
                // unfiltered; any other category gives alpha 1 and a label naming it.
                CircleIconButton(
                    glyph = "filter",
                    label = if (allCat) "按类别筛选，未筛选" else "按类别筛选，当前：${state.category}",
                    borderColor = AppColor.edge(if (allCat) 0.28f else 1f),
                    // 仅深色主题下，筛选激活时加淡金底
                    fill = if (!AppColor.isLight && !allCat) AppColor.gold.copy(alpha = 0.14f) else Color.Transparent,
                    tint = if (AppColor.isLight && !allCat) AppColor.chosenMark else AppColor.glyph,
                    modifier = Modifier
                        .offset(x = AppDecor.iconShift(44.dp, 17.dp)),
                    tag = "history-filter",
                    onClick = remember(model, records, state, scope) { { showFilter(model, records, state, scope) } },
                )
            }
        }

        // Shown only while a category other than "全部" is active; the count is the size of the
        // filtered list, so it also reflects the search text.
        if (state.category != "全部") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphText(
                    "筛选：${state.category} · ${filtered.size} 卦",
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.gold,
                    modifier = Modifier.weight(1f),
                )
                // heightIn 44dp gives the text link a touch target of at least that height.
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .tap(
                            label = "清除筛选",
                            onClick = remember(state, scope) { { state.select("全部", scope) } },
                        )
                        .testTag("history-filter-clear"),
                    contentAlignment = Alignment.Center,
                ) {
                    GlyphText("清除筛选", face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.gold)
                }
            }
        }

        // The search block is hidden when there are no records at all, even if a search string is
        // still stored in the model.
        if (records.isNotEmpty()) {
            Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 12.dp)) {
                GlyphText("搜索", face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.moon3, modifier = Modifier.testTag("history-search"))
                // Typing writes straight into model.historySearch, which the list state reads
                // through the lambda given at construction.
                OutlinedTextField(
                    value = model.historySearch,
                    onValueChange = { model.historySearch = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = AppColor.moon),
                    label = { Text("搜索", color = AppColor.moon3) },
                    leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = AppColor.moon3) },
                )
                // The count is also set as the content description, so accessibility reads the
                // number.
                GlyphText("${filtered.size}", face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.moon3, modifier = Modifier.testTag("history-shown-count").semantics { contentDescription = "${filtered.size} " })
            }
        }

        // Hidden while a receipt record is selected; the sheet then shows the same message through
        // sharedError.
        if (errorState.value.isNotEmpty() && selectedState.value == null) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlyphText(errorState.value, face = Face.Body, size = AppTheme.fs(15f), color = AppColor.cinnabarHi)
                // Retry goes through refresh, so it does nothing while saving or while a closing
                // id is set.
                GoldButton(
                    text = "重新读取",
                    testTag = "history-retry",
                    reduceMotion = model.reduceMotion,
                    onClick = remember(model) { { refresh(model, loadingState, closing, errorState) } },
                )
            }
        }

        // BoxWithConstraints gives the list its viewport height; the empty state uses it as a
        // minimum height.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp)) {
            // Argument order maps swipeOpen and deletingId onto the selected-id and delete-state
            // parameters, and loadingState and selectedState onto saving and receipt.
            historyListContent(
                records,
                filtered,
                state,
                model,
                errorState,
                scope,
                services,
                swipeOpen,
                deletingId,
                closeProgress,
                closing,
                receiptPhase,
                loadingState,
                selectedState,
            )
        }

        // The swipe-to-delete hint shows only when at least one row is visible; its bottom padding
        // clears the tab bar.
        if (records.isNotEmpty() && filtered.isNotEmpty()) {
            GlyphText(
                "左滑卦例可删除 · 删除不可恢复",
                face = Face.BodyStrong,
                size = AppTheme.fs(11f),
                color = AppColor.moon3,
                letterSpacing = AppTheme.fs(1f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = tabBarInset() + 10.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}

// Scrollable history list: the empty state, the empty-category hint, or the months
// with their swipeable cast rows.
@Composable
@Suppress("ktlint:standard:function-naming", "ktlint:standard:function-signature")
internal fun BoxWithConstraintsScope.historyListContent(
    records: List<CastRecord>,
    filtered: List<CastRecord>,
    listState: HistoryListState,
    model: AppModel,
    errorMessage: MutableState<String>,
    coroutineScope: CoroutineScope,
    services: AppServices,
    selectedIdState: MutableState<String?>,
    deleteState: MutableState<String?>,
    closeProgress: Animatable<Float, AnimationVector1D>,
    closing: MutableState<String>,
    receiptPhase: MutableState<String>,
    saving: MutableState<Boolean>,
    receipt: MutableState<CastRecord?>,
) {
    // The scroll state is remembered here, so the scroll position belongs to this list and
    // survives recomposition.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = tabBarInset() + 16.dp)
                .testTag("history-list"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (records.isEmpty()) {
            // With no records at all, the empty state shows only while there is no error message.
            // Its minimum height is the full viewport height from the constraints scope, so it
            // fills the screen even inside the scrolling column.
            if (readError(errorMessage).isEmpty()) Empty(Modifier.heightIn(min = this@historyListContent.maxHeight))
        } else if (filtered.isEmpty()) {
            // A blank search means the category itself has no rows; otherwise the search matched
            // nothing.
            GlyphText(
                if (model.historySearch.isBlank()) "这个类别暂时没有卦例" else "无匹配",
                face = Face.Body,
                size = AppTheme.fs(15f),
                color = AppColor.moon2,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                textAlign = TextAlign.Center,
            )
        } else {
            // Months are grouped from the visible list, with the selected category, the
            // lunar-time setting and the engine passed in.
            val months = HistoryPresentation.months(filtered, listState.category, model.settings.lunarTime, model.engine)
            // Each month header and each row sits in its own key block, so composition state
            // follows the month id or record id when the order changes.
            months.forEach { month ->
                key("month:${month.id}") {
                    // The entrance key mixes the month id with the current category, so the same
                    // month gets a different key under each category filter.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .entrance("month:${month.id}${listState.category}", listState)
                                .rowExtent(listState.monthExtent(month.records))
                                .padding(bottom = 12.dp)
                                .testTag("history-month-${month.id}"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GlyphText(
                            month.title,
                            Face.uiTitle,
                            AppTheme.fs(13f),
                            AppColor.labelText,
                            letterSpacing = AppTheme.fs(AppDecor.track(3f)),
                        )
                        Box(
                            Modifier
                                .weight(1f)
                                .height(1.dp)
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(AppColor.edge(0.35f), Color.Transparent),
                                    ),
                                ),
                        )
                    }
                }
                // ri is the row's index within its month; HistoryRow uses it to leave out the rule
                // after the last row.
                month.records.forEachIndexed { ri, record ->
                    key("cast:${record.id}") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .entrance(record.id, listState)
                                .rowExtent(listState.extent(record.id)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Compares the revealed-row id with this record, so at most one row
                            // reports itself as selected.
                            val isSelected = readSelection(selectedIdState) == record.id
                            // Remembered per record; the state objects passed along are remembered
                            // in HistoryScreen and stay the same instance across recompositions.
                            val onDelete =
                                remember(model, coroutineScope, services, record) {
                                    {
                                        onRowDelete(
                                            record,
                                            model,
                                            deleteState,
                                            coroutineScope,
                                            services,
                                            errorMessage,
                                        )
                                    }
                                }
                            // Pairs a label with the delete handler and passes it to SwipeRow next
                            // to the visible delete capsule.
                            val deleteAction = "删除这一卦" to onDelete
                            // Remembered per record so SwipeRow gets the same lambda instance
                            // while the record is unchanged.
                            val onCollapse = remember(record) { { collapseOtherRows(record, selectedIdState) } }
                            val onSelectionChange =
                                remember(record) { { open: Boolean -> onRowRevealChange(record, selectedIdState, open) } }
                            // Arguments are the selected flag, the collapse and reveal callbacks,
                            // the reduce-motion setting, the revealed action content and the
                            // labelled delete action, then the row content.
                            SwipeRow(
                                isSelected,
                                onCollapse,
                                onSelectionChange,
                                model.reduceMotion,
                                {
                                    RowDeleteAction(
                                        record,
                                        model,
                                        coroutineScope,
                                        services,
                                        deleteState,
                                        errorMessage,
                                    )
                                },
                                deleteAction,
                            ) {
                                HistoryRow(
                                    ri,
                                    month,
                                    record,
                                    closeProgress,
                                    model,
                                    closing,
                                    receiptPhase,
                                    selectedIdState,
                                    errorMessage,
                                    saving,
                                    receipt,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Collapses the revealed delete action when another row starts being swiped.
private fun collapseOtherRows(record: CastRecord, selectedId: MutableState<String?>) {
    // Example: with row A open, a swipe on row B clears the id, so A folds; a swipe on A itself
    // keeps it open.
    if (selectedId.value != record.id) {
        selectedId.value = null
    }
}

// Tracks which row currently shows its delete action.
private fun onRowRevealChange(record: CastRecord, selectedId: MutableState<String?>, revealed: Boolean) {
    // A close event clears the id only if it still names this row, so a late close from a row that
    // was already displaced does not wipe the newer open row.
    selectedId.value = if (revealed) record.id
    else if (selectedId.value == record.id) null
    else selectedId.value
}

@Composable
private fun RowDeleteAction(
    record: CastRecord,
    model: AppModel,
    scope: CoroutineScope,
    services: AppServices,
    deletingId: MutableState<String?>,
    errorMessage: MutableState<String>,
) {
    // Remembered per model, scope, services and record, so the capsule keeps one click lambda for
    // that record.
    val onClick = remember(model, scope, services, record) {
        { showRemove(model, deletingId, scope, services, errorMessage, record) }
    }
    DeleteCapsule(record, onClick)
}

/**
 * Same path as the capsule tap: mark the row as deleting, then ask for confirmation in a panel.
 */
private fun onRowDelete(
    record: CastRecord,
    model: AppModel,
    deletingId: MutableState<String?>,
    scope: CoroutineScope,
    services: AppServices,
    errorMessage: MutableState<String>,
) {
    showRemove(model, deletingId, scope, services, errorMessage, record)
}

/**
 * Wraps Card with per-theme spacing and builds its tap and receipt handlers from the shared state.
 */
@Composable
private fun HistoryRow(
    index: Int,
    month: HistoryMonth,
    record: CastRecord,
    progress: Animatable<Float, AnimationVector1D>,
    model: AppModel,
    pendingId: MutableState<String>,
    pendingOutcome: MutableState<String>,
    selectedId: MutableState<String?>,
    errorMessage: MutableState<String>,
    saving: MutableState<Boolean>,
    selectedRecord: MutableState<CastRecord?>,
) {
    // Light theme separates rows with a rule (none after the month's last row); dark theme uses a gap.
    val modifier = if (AppColor.isLight) {
        Modifier
            .then(if (index == month.records.lastIndex) Modifier else Modifier.bottomRule(0.1f))
            .padding(vertical = 6.dp)
    } else {
        Modifier.padding(bottom = 12.dp)
    }
    Box(modifier) {
        // Reads selectedId when tapped rather than when composed, so the check uses the state at
        // tap time.
        val onTap = remember(model, record) {
            {
                // A tap first dismisses a revealed delete action before opening the record.
                if (selectedId.value != null) selectedId.value = null
                else openRecord(model, errorMessage, record)
            }
        }
        // Goes through openReceipt, so it is a no-op while saving or while a close is pending.
        val onReceipt = remember(record) {
            { openReceipt(saving, pendingId, selectedRecord, record) }
        }
        // A card counts as closing only when the pending close id equals its own id; every card
        // gets the shared progress value.
        Card(record, pendingId.value == record.id, pendingOutcome.value, progress.value, onTap, onReceipt)
    }
}

/**
 * Clearing the record detaches it from the sheet and lets the page's error block show again.
 */
private fun clearSelectedRecord(selectedRecord: MutableState<CastRecord?>) {
    selectedRecord.value = null
}

/**
 * Runs after the sheet has finished closing, which is after onSaveEnded in one save.
 */
private fun confirmPendingReceipt(
    model: AppModel,
    scope: CoroutineScope,
    pendingId: MutableState<String>,
    animate: Boolean,
    progress: Animatable<Float, AnimationVector1D>,
    listState: HistoryListState,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String>,
) {
    // Reset on every close, so the next sheet opened from a pending id starts from "progress"
    // unless the model sets it again.
    model.pendingReceiptOutcome = "progress"
    // Without a pending close id there is nothing to animate; any reload already happened in
    // onRefreshFinished.
    if (pendingId.value.isNotEmpty()) {
        scope.launch {
            closeAndRefresh(animate, progress, listState, model, scope, pendingId, saving, errorMessage)
        }
    }
}

private fun onQueryChange(query: MutableState<String>, it: String) {
    query.value = it
}

// Starts a refresh only when none is running and no receipt is pending.
private fun tryBeginRefresh(busy: MutableState<Boolean>, pendingId: MutableState<String>): Boolean {
    // Example: busy false and an empty id sets busy and returns true; with busy already true, or
    // with an id pending, nothing changes and false is returned.
    if (!busy.value && pendingId.value.isEmpty()) {
        busy.value = true
        return true
    }
    return false
}

private fun onOutcomeSaved(
    present: Boolean,
    pendingId: MutableState<String>,
    pendingOutcome: MutableState<String>,
    saved: CastRecord,
    outcome: String,
) {
    // Example: in the foreground, a due record saved with outcome "verified" becomes the closing
    // id with that outcome; outcome "later", a record not due, or being in the background leaves
    // both unchanged.
    if (present && HistoryPresentation.due(saved, System.currentTimeMillis()) && outcome != "later") {
        pendingId.value = saved.id
        pendingOutcome.value = outcome
    }
}

private fun onRefreshFinished(
    listState: HistoryListState,
    model: AppModel,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    pendingId: MutableState<String>,
    pendingOutcome: MutableState<String>,
    changed: Boolean,
) {
    // The flag is cleared before refresh, because refresh returns early while it is true.
    busy.value = false
    // A reload happens only if the save changed something and no close is pending; a pending close
    // reloads in closeAndRefresh after its animation.
    if (changed && pendingId.value.isEmpty()) {
        refresh(model, busy, pendingId, pendingOutcome)
        listState.apply(model.records.toList(), scope)
    }
}

@Composable
private fun DeleteCapsule(r: CastRecord, onAction: () -> Unit) {
    // Height comes from AppSize.touchMin, and the test tag carries the record id so each row's
    // capsule can be found.
    Box(Modifier.padding(start = 12f.dp).height(AppSize.touchMin).clip(CircleShape).background(AppColor.deleteFill, CircleShape).tap(label = "删除", onClick = onAction).testTag("history-delete-" + r.id).padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
        GlyphText("删除", Face.BodyStrong, size = AppTheme.fs(13f), color = AppColor.onDelete, maxLines = 1)
    }
}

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
    // Used as the card for one record; rendering differs by theme, by whether the record is due,
    // by its receipt state, and by whether it is closing.
    val model = LocalModel.current
    // Due is checked against the wall clock at each recomposition; it chooses the border alpha,
    // the glyph and category colour, and which follow-up block is shown.
    val due = HistoryPresentation.due(record, System.currentTimeMillis())
    // Label for the stored receipt status; an empty label hides the stamp unless the card is
    // closing.
    val receiptText = model.engine.required("model/Records", "receiptLabel", listOf(record.receiptStatus)).text
    // While closing, the stamp shows the outcome being recorded instead of the stored one.
    val outcome = if (closing) closingOutcome else record.receiptStatus
    val outcomeText = model.engine.required("model/Records", "receiptLabel", listOf(outcome)).text
    // Hides the due block's texts once the close animation has started on this card.
    val hintAlpha = if (closing && collapse > 0f) 0f else 1f
    val shape = RoundedCornerShape(14.dp)
    // Light theme draws no border or clip here; dark theme uses a 14dp rounded border, brighter
    // for due records (0.28 against 0.16).
    Column(
        Modifier
            .fillMaxWidth()
            .then(
                if (AppColor.isLight) Modifier
                else Modifier.clip(shape).border(1.dp, AppColor.edge(if (due) 0.28f else 0.16f), shape)
            )
    ) {
        // Computed once for the tap label; the title text below calls the same function again.
        val title = HistoryPresentation.title(record, model.settings.tradNames, model.engine)
        // The whole header row is the open target; the tap handler first folds a revealed delete
        // action.
        Row(
            Modifier
                .fillMaxWidth()
                .tap(label = title, onClick = { onOpen() })
                .padding(14.dp)
                .testTag("history-open-" + record.id),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The glyph is drawn from the record's values, in gold for due records and a muted
            // colour otherwise.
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
                // A fixed fallback line is shown when the question text is empty.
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
                // && binds tighter than ||, so the stamp shows when the card is closing, or when
                // there is no receipt and the status label is not empty.
                if (!HistoryPresentation.hasReceipt(record) && receiptText.isNotEmpty() || closing) {
                    // During a close the stamp's alpha equals the progress, so it fades in from 0
                    // to 1; outside a close it stays fully opaque.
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
            // Category chip coloured gold for due records, otherwise muted.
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

        // Copied to a local so the null check smart-casts it for receiptDate below.
        val receiptAt = record.receiptAt
        // The receipt block needs both a receipt time and hasReceipt to be true.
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
                    // The separator and the status label are appended only when the label is not
                    // empty.
                    GlyphText(
                        HistoryPresentation.receiptDate(receiptAt, model.settings.lunarTime, model.engine) +
                            (if (receiptText.isEmpty()) "" else " \u00b7 " + receiptText),
                        Face.BodyStrong,
                        AppTheme.fs(11f),
                        AppColor.moon2
                    )
                }
                // A fixed fallback line is shown when the receipt note is empty.
                GlyphText(
                    record.receiptNote.ifEmpty { "\u8fd9\u6b21\u53ea\u8bb0\u5f55\u4e86\u72b6\u6001" },
                    Face.Body,
                    AppTheme.fs(14f),
                    AppColor.moon,
                    maxLines = 2
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Opens the receipt history in an info dialog; a read failure shows a fallback
                    // dialog instead.
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .tap(label = "\u67e5\u770b\u5168\u90e8\u8bb0\u5f55", onClick = { showReceiptHistory(model, record) })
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
                    // The spacer pushes the add-receipt link to the row's right end.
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

        // Due records get the prominent follow-up block; otherwise a finished reading with no
        // receipt gets a smaller link, and every other record gets neither.
        if (due) {
            val dueShape = RoundedCornerShape(10.dp)
            // The extent factor is 1 minus the shared progress, e.g. progress 0.25 gives 0.75.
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
            // align works here because this Box is a direct child of the card's Column.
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

@Composable
private fun Empty(modifier: Modifier) {
    // The model is read only for the call-to-action tap, which switches to the first tab.
    val model = LocalModel.current
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .testTag("history-empty"),
        verticalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Empty hint: a small ghost hexagram, inviting copy and a call to action.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Six stacked rows in list order: a 1 draws one whole dashed frame, and a 0 draws the
            // split form.
            listOf(1, 1, 0, 1, 0, 0).forEach { d ->
                Canvas(Modifier.size(width = 150.dp, height = 9.dp)) { drawDashedFrame(d) }
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlyphText(
                "还没有一卦",
                face = Face.uiTitle,
                size = AppTheme.fs(18f),
                color = AppColor.moon,
                letterSpacing = AppTheme.fs(AppDecor.track(3f)),
            )
            GlyphText(
                "起第一卦之后，这里会记下每一次的问与答、复盘记录。回头看，留意事情的变化。",
                face = Face.Body,
                size = AppTheme.fs(13f),
                lineHeight = AppTheme.fs(24.7f),
                color = AppColor.moon2,
                textAlign = TextAlign.Center,
            )
        }
        // Call to action: a bordered pill.
        Box(
            Modifier
                .height(48.dp)
                .clip(CircleShape)
                .background(AppColor.wash(0f))
                .border(1.dp, AppColor.edge(0.5f), CircleShape)
                .tap(label = "去问一件事") { model.selectFirstTab() }
                .padding(horizontal = 28.dp)
                .semantics { contentDescription = "去问一件事" }
                .testTag("history-empty-ask"),
            contentAlignment = Alignment.Center,
        ) {
            GlyphText(
                "去问一件事",
                face = Face.uiTitle,
                size = AppTheme.fs(15f),
                color = AppColor.gold,
                letterSpacing = AppTheme.fs(AppDecor.track(4f)),
            )
        }
    }
}

/**
 * Plain readers of state values, used so call sites read the current value at the moment they run.
 */
private fun readLabel(state: MutableState<String>): String = state.value

private fun readRecord(state: MutableState<CastRecord?>): CastRecord? = state.value

private fun readKeyword(state: MutableState<String>): String = state.value

private fun readSelection(state: MutableState<String?>): String? = state.value

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readError(state: MutableState<String>): String = state.value

private fun readNotice(state: MutableState<String>): String = state.value

/**
 * Skipped while busy or while a receipt is pending. A failed reload is not rethrown and only sets a
 * retry notice, while a successful one clears any earlier notice.
 */
fun refresh(model: AppModel, busy: MutableState<Boolean>, pendingId: MutableState<String>, error: MutableState<String>) {
    // Busy means a save is running; the reload waits for onRefreshFinished or closeAndRefresh.
    if (readBusy(busy)) return
    // pendingId is a string state read through readError; any non-empty closing id stops the
    // reload.
    if (readError(pendingId).isNotEmpty()) return
    try {
        model.reloadRecords()
        // The notice is cleared only after reloadRecords returns without throwing.
        error.setTextState("")
    } catch (exception: Exception) {
        error.setTextState("卦例读取失败，请重试。")
    }
}

private fun showFilter(model: AppModel, records: List<CastRecord>, state: HistoryListState, scope: CoroutineScope) {
    // Options come from all records, not the filtered ones, so every category stays reachable
    // while a filter is on.
    val options = HistoryPresentation.categories(records)
    model.showPanel(
        Panel(
            title = "按类别筛选",
            message = "选择要回看的卦例",
            choices = options,
            selected = state.category,
            grid = true,
            onChoice = { state.select(it, scope) },
        ),
    )
}

/**
 * The id is stored before the panel shows; the panel effect in HistoryScreen clears it when the
 * panel closes, confirmed or not.
 */
private fun showRemove(model: AppModel, pendingId: MutableState<String?>, scope: CoroutineScope, services: AppServices, error: MutableState<String>, record: CastRecord) {
    pendingId.value = record.id
    model.showPanel(
        Panel(
            title = "删除这一卦？",
            message = "追问和复盘记录会一起删除，无法恢复。",
            confirm = "删除",
            cancel = "保留",
            onConfirm = { scope.launch { removeRecord(model, record, services, error) } },
        ),
    )
}

private fun openRecord(model: AppModel, notice: MutableState<String>, record: CastRecord) {
    try {
        // If restoreHistory throws, push is never reached, so the route stays as it was and only
        // the notice is set.
        model.restoreHistory(record.id)
        model.push(Route.reveal)
    } catch (exception: Exception) {
        notice.setTextState("这条卦例暂时无法打开。")
    }
}

private fun openReceipt(busy: MutableState<Boolean>, pendingId: MutableState<String>, receipt: MutableState<CastRecord?>, record: CastRecord) {
    // While busy or while a receipt is pending, the tap is ignored and the receipt is left unchanged.
    if (!readBusy(busy) && readError(pendingId).isEmpty()) receipt.setSelectedRecord(record)
}

/**
 * Used by the empty state's call to action.
 */
fun AppModel.selectFirstTab() {
    selectTab(0)
}

fun SemanticsPropertyReceiver.setContentDescriptionAsk() {
    contentDescription = "去问一件事"
}

/**
 * Used by refresh and openRecord to set or clear the notice text.
 */
fun MutableState<String>.setTextState(str: String) {
    value = str
}

private fun MutableState<CastRecord?>.setSelectedRecord(r: CastRecord) {
    value = r
}

private fun MutableState<String>.setKeywordState(str: String) {
    value = str
}

private fun MutableState<String>.setSearchState(str: String) {
    value = str
}

fun MutableState<String>.setFilterState(s: String) {
    value = s
}

private fun MutableState<String>.setSortState(s: String) {
    value = s
}

// Draws one dashed gold frame when inset is 1, otherwise two halves split by a 24dp gap.
fun DrawScope.drawDashedFrame(
    inset: Int,
) {
    // Corner radius, stroke width and dash lengths are converted from dp for the current density.
    val r = 2.dp.toPx()
    val stroke = Stroke(
        width = 1.dp.toPx(),
        pathEffect = PathEffect.dashPathEffect(
            floatArrayOf(4.dp.toPx(), 4.dp.toPx()), 0f,
        ),
    )

    // Any value other than 1, including 0, takes the split branch.
    if (inset == 1) {
        drawRoundRect(
            color = AppColor.gold.copy(alpha = 0.275f),
            size = size,
            cornerRadius = CornerRadius(r),
            style = stroke,
        )
    } else {
        // Example: on the 150dp-wide canvas from Empty, each half is (150 − 24) / 2 = 63dp wide,
        // and the right half starts at 87dp.
        val w = (size.width - 24.dp.toPx()) / 2f
        // Left half
        drawRoundRect(
            color = AppColor.gold.copy(alpha = 0.275f),
            size = Size(w, size.height),
            cornerRadius = CornerRadius(r),
            style = stroke,
        )
        // Right half (offset past the center gap)
        val rightX = w + 24.dp.toPx()
        drawRoundRect(
            color = AppColor.gold.copy(alpha = 0.275f),
            topLeft = Offset(rightX, 0f),
            size = Size(w, size.height),
            cornerRadius = CornerRadius(r),
            style = stroke,
        )
    }
}

// Click handlers and graphics-layer blocks used by the history card.

private fun runCardAction(action: () -> Unit) {
    action()
}

// Fades and scales the layer together, but only while the animation is enabled.
private fun GraphicsLayerScope.popIn(animate: Boolean, progress: Float) {
    if (animate) {
        alpha = progress
        scaleX = progress
        scaleY = progress
    }
}

private fun GraphicsLayerScope.fadeTo(progress: Float) {
    alpha = progress
}

/**
 * Shows the record's receipt history in an info dialog; if reading it throws, a fixed retry
 * message is shown instead.
 */
private fun showReceiptHistory(model: AppModel, record: CastRecord) {
    try {
        model.info("近况记录", model.receiptHistory(record.id))
    } catch (e: Exception) {
        model.info("暂时无法读取", "近况记录读取失败，请稍后重试。")
    }
}

/**
 * Order matters: the animation runs while the closing id still marks the card, then the id is
 * cleared so refresh and the collector resume.
 */
private suspend fun closeAndRefresh(
    allowed: Boolean,
    closing: Animatable<Float, AnimationVector1D>,
    list: HistoryListState,
    model: AppModel,
    scope: CoroutineScope,
    closingId: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // When not allowed, for example with reduced motion or in the background, the card skips
    // straight to the reset below.
    if (allowed) {
        // Snapping to 0 first makes the tween start from 0 even if the value was left elsewhere.
        closing.snapTo(0f)
        closing.animateTo(1f, tween(Motion.ms(400), easing = EaseInOut))
    }
    closingId.value = ""
    // Reset so the next close starts from 0; all cards read this value as their collapse.
    closing.snapTo(0f)
    // refresh still skips if a new save has set the saving flag in the meantime.
    refresh(model, saving, closingId, error)
    // Applies the records the model holds after the reload, since the collector dropped any that
    // arrived mid-close.
    list.apply(model.records.toList(), scope)
}

private suspend fun removeRecord(
    model: AppModel,
    record: CastRecord,
    services: AppServices,
    error: MutableState<String>,
) {
    // A failed delete sets the message and returns, so no sound is played.
    try {
        model.reviews.delete(record.id)
    } catch (_: Exception) {
        error.value = "删除未完成，请重试。"
        return
    }
    try {
        // Success plays the paper-tear sound and clears any earlier message.
        services.feedback.sound.play("sfx_paper_tear")
        error.value = ""
    } catch (_: Exception) {
        error.value = "删除未完成，请重试。"
    }
}

/**
 * Receives each copy of the model's records from the snapshotFlow in HistoryScreen.
 */
internal class HistoryApplyCollector(
    private val list: HistoryListState,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val closingId: MutableState<String>,
) : FlowCollector<List<CastRecord>> {
    override suspend fun emit(value: List<CastRecord>) {
        // Drops the emission while a save runs or a close is pending; closeAndRefresh and
        // onRefreshFinished apply fresh records afterwards.
        if (!saving.value && closingId.value.isEmpty()) list.apply(value, scope)
    }
}
