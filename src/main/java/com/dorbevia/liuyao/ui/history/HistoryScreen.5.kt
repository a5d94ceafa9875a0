package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryMonth
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.bottomRule
import com.dorbevia.liuyao.ui.common.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Collapses the revealed delete action when another row starts being swiped.
private fun collapseOtherRows(record: CastRecord, selectedId: MutableState<String?>) {
    // Leaves this row's reveal in place; any reveal held by another row is cleared.
    if (selectedId.value != record.id) {
        selectedId.value = null
    }
}

// Tracks which row currently shows its delete action.
private fun onRowRevealChange(record: CastRecord, selectedId: MutableState<String?>, revealed: Boolean) {
    // A hide only clears the selection if this row owns it, so a late hide from one row cannot
    // wipe another row's reveal.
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
    state: MutableState<String?>,
    state1: MutableState<String?>,
) {
    val onClick = remember(model, scope, services, record) {
        { removeRecord(model, state, scope, services, state1, record) }
    }
    DeleteCapsule(record, onClick)
}

private fun onRowDelete(
    record: CastRecord,
    model: AppModel,
    state: MutableState<String?>,
    scope: CoroutineScope,
    services: AppServices,
    state1: MutableState<String?>,
) {
    removeRecord(model, state, scope, services, state1, record)
}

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
    openState: MutableState<String?>,
    receiptVisible: MutableState<Boolean>,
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
        // The state holders are not remember keys; the lambda reads their current values at tap
        // time.
        val onTap = remember(model, record) {
            {
                // A tap first dismisses a revealed delete action before opening the record.
                if (selectedId.value != null) selectedId.value = null
                else openRecord(model, openState, record)
            }
        }
        val onReceipt = remember(record) {
            { openReceipt(receiptVisible, pendingId, selectedRecord, record) }
        }
        // Only the row whose id matches pendingId is drawn as pending; other rows get false.
        Card(record, pendingId.value == record.id, pendingOutcome.value, progress.value, onTap, onReceipt)
    }
}

private fun clearSelectedRecord(selectedRecord: MutableState<CastRecord?>) {
    selectedRecord.value = null
}

private fun confirmPendingReceipt(
    model: AppModel,
    scope: CoroutineScope,
    pendingId: MutableState<String>,
    animate: Boolean,
    progress: Animatable<Float, AnimationVector1D>,
    listState: HistoryListState,
    state2: MutableState<String>,
    state3: MutableState<String>,
) {
    // The outcome is set to "progress" even when nothing is pending; an empty pendingId means no
    // receipt, so settling is launched only otherwise.
    model.pendingReceiptOutcome = "progress"
    if (pendingId.value.isNotEmpty()) {
        scope.launch {
            settlePendingReceipt(animate, progress, listState, model, scope, pendingId, state2, state3)
        }
    }
}

private fun onQueryChange(query: MutableState<String>, it: String) {
    query.value = it
}

// Starts a refresh only when none is running and no receipt is pending.
private fun tryBeginRefresh(busy: MutableState<Boolean>, pendingId: MutableState<String>): Boolean {
    if (!busy.value && pendingId.value.isEmpty()) {
        // Busy is set before returning true, so repeat calls return false until onRefreshFinished
        // clears it.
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
    // Only a present record that is due now and has an outcome other than "later" becomes pending;
    // otherwise any earlier pending values stay unchanged.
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
    // Busy is cleared on every finish, whether or not anything changed.
    busy.value = false
    // While a receipt is pending, changes are not applied here.
    if (changed && pendingId.value.isEmpty()) {
        refreshRecords(model, busy, pendingId, pendingOutcome)
        // toList hands listState a copy, so later edits to model.records do not alter what it
        // received.
        listState.apply(model.records.toList(), scope)
    }
}

@Composable
private fun DeleteCapsule(r: CastRecord, onAction: () -> Unit) {
    Box(Modifier.padding(start = 12f.dp).height(AppSize.touchMin).clip(CircleShape).background(AppColor.deleteFill, CircleShape).tap(label = "删除", onClick = onAction).testTag("history-delete-" + r.id).padding(horizontal = 24.dp), contentAlignment = Alignment.Center) {
        GlyphText("删除", Face.BodyStrong, fontSize = AppTheme.fs(13f), color = AppColor.onDelete, maxLines = 1)
    }
}
