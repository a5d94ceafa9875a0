package com.dorbevia.liuyao.ui.history

import androidx.compose.runtime.MutableState

import com.dorbevia.liuyao.model.CastRecord

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class HistoryApplyCollector(
    private val list: HistoryListState,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val closingId: MutableState<String>,
) : FlowCollector<List<CastRecord>> {
    /**
     * Emissions are dropped while saving or closing; closeAndRefresh applies the records
     * afterwards.
     */
    override suspend fun emit(value: List<CastRecord>) {
        if (!saving.value && closingId.value.isEmpty()) list.apply(value, scope)
    }
}
