package com.dorbevia.liuyao.ui.history

import androidx.compose.runtime.MutableState
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.model.Panel
import com.dorbevia.liuyao.model.Route
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readLabel(state: MutableState<String>): String = state.value

private fun readRecord(state: MutableState<CastRecord?>): CastRecord? = state.value

private fun readKeyword(state: MutableState<String>): String = state.value

private fun readSelection(state: MutableState<String>): String = state.value

fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readError(state: MutableState<String>): String = state.value

private fun readNotice(state: MutableState<String>): String = state.value

/**
 * Skipped while busy or while an error is shown. A failed reload is not rethrown and only sets a
 * retry notice, while a successful one clears any earlier notice.
 */
fun refresh(model: AppModel, busy: MutableState<Boolean>, error: MutableState<String>, notice: MutableState<String>) {
    if (readBusy(busy)) return
    if (readError(error).isNotEmpty()) return
    try {
        model.reloadRecords()
        setNotice(notice, "")
    } catch (exception: Exception) {
        setNotice(notice, "卦例读取失败，请重试。")
    }
}

private fun showFilter(model: AppModel, records: List<CastRecord>, state: HistoryListState, scope: CoroutineScope) {
    // Categories come from the records passed in.
    val options = HistoryPresentation.categories(records)
    model.showPanel(
        Panel(
            title = "按类别筛选",
            summary = "选择要回看的卦例",
            options = options,
            selection = state.category,
            true,
            onSelect = { state.select(it, scope) },
        ),
    )
}

private fun showRemove(model: AppModel, pendingId: MutableState<String>, scope: CoroutineScope, services: AppServices, error: MutableState<String>, record: CastRecord) {
    // The pending id is recorded before the panel opens. Deletion starts in a coroutine only when
    // the delete action is chosen.
    setPendingId(pendingId, record.id)
    model.showPanel(
        Panel(
            title = "删除这一卦？",
            summary = "追问和复盘记录会一起删除，无法恢复。",
            actionTitle = "删除",
            cancelTitle = "保留",
            onAction = { scope.launch { removeRecord(model, record, services, error) } },
        ),
    )
}

private fun openRecord(model: AppModel, notice: MutableState<String>, record: CastRecord) {
    try {
        // Navigation happens only after the restore succeeds. If restoring throws, the route is
        // not pushed and a notice is shown instead.
        model.restoreHistory(record.id)
        model.push(Route.reveal)
    } catch (exception: Exception) {
        setNotice(notice, "这条卦例暂时无法打开。")
    }
}

private fun openReceipt(busy: MutableState<Boolean>, error: MutableState<String>, receipt: MutableState<CastRecord?>, record: CastRecord) {
    // While busy or showing an error, the tap is ignored and the receipt is left unchanged.
    if (!readBusy(busy) && readError(error).isEmpty()) setReceipt(receipt, record)
}
