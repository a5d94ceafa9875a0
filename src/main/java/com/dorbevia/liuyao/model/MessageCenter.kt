package com.dorbevia.liuyao.model

/**
 * App-shell message center. A reminder opens the receipt for a saved record only
 * while it is [due]: remindAt set, positive and <= now, and receiptStatus waiting.
 */
object MessageCenter {
    /** Reminders due now, sorted by schedule then creation. */
    fun due(records: List<CastRecord>, now: Long): List<CastRecord> =
        records.filter { HistoryPresentation.due(it, now) }
            .sortedWith(compareBy<CastRecord> { it.remindAt ?: 0L }.thenBy { it.createdAt })

    /**
     * Open the receipt flow for [id]. Returns true only when the record is still
     * due. When the record can't be loaded, records are reloaded and false is
     * returned. An [outcome] outside the known values falls back to "progress".
     */
    fun open(id: String, model: AppModel, outcome: String = "progress", now: Long = System.currentTimeMillis()): Boolean {
        // If the record cannot be loaded, the list is reloaded so it drops the record, and the
        // method returns false.
        val record = try {
            model.loadReceiptRecord(id)
        } catch (_: RecordFailure) {
            model.reloadRecords()
            return false
        }
        // Due is checked again because the reminder may be stale.
        if (!HistoryPresentation.due(record, now)) return false
        // Unknown outcomes fall back to "progress".
        model.pendingReceiptOutcome = if (outcome in listOf("progress", "unchanged", "released")) outcome else "progress"
        model.pendingReceiptId = id
        model.selectTab(TAB_HISTORY)
        model.setPath(emptyList())
        return true
    }
}
