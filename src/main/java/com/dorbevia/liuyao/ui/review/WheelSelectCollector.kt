package com.dorbevia.liuyao.ui.review

import kotlinx.coroutines.flow.FlowCollector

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
