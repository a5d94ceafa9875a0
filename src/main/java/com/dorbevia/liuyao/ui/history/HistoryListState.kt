package com.dorbevia.liuyao.ui.history

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameMillis

import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.Motion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The search lambda is read again on every access to visible, so the filter always uses the
 * current query text, trimmed.
 */
internal class HistoryListState(private val search: () -> String) {
    var records by mutableStateOf<List<CastRecord>>(emptyList())
        private set
    var category by mutableStateOf("全部")
        private set
    /**
     * Maps a record id to its shown fraction, from 0 (collapsed) to 1 (full). An id with no entry
     * counts as 1. The map is emptied on every commit and settle.
     */
    val extents: SnapshotStateMap<String, Float> = mutableStateMapOf()
    var phase by mutableStateOf("idle")
        private set
    var animateCommit = false
        private set
    /**
     * Goes up by one on each commit, so observers see every applied change, even one that leaves
     * records and category equal.
     */
    var commitEpoch by mutableIntStateOf(0)
        private set
    private var allowed = false
    private var loaded = false
    private var job: Job? = null
    private var pending: (() -> Unit)? = null

    fun extent(id: String): Float = extents[id] ?: 1f

    /**
     * Returns the largest extent among the rows, or 0 for an empty list. For example, extents 0.2
     * and 1 give 1.
     */
    fun monthExtent(rows: List<CastRecord>): Float = rows.maxOfOrNull { extent(it.id) } ?: 0f

    fun setAllowed(value: Boolean) {
        allowed = value
        // Turning animation off ends any running collapse at once and applies its pending change.
        if (!value) settle()
    }

    fun apply(next: List<CastRecord>, scope: CoroutineScope) {
        val ids = next.map { it.id }.toSet()
        // Records that are visible now but missing from next collapse first, and then records is
        // replaced. On the first call, a commit that runs at once still sees loaded as false.
        remove(visible.filter { it.id !in ids }.map { it.id }, scope) { records = next }
        loaded = true
    }

    fun select(value: String, scope: CoroutineScope) {
        settle()
        // Choosing "全部" removes nothing. Any other value first collapses the visible rows of other
        // categories.
        remove(visible.filter { value != "全部" && it.category != value }.map { it.id }, scope) { category = value }
    }

    fun settle() {
        job?.cancel()
        job = null
        pending?.invoke()
        pending = null
        extents.clear()
        phase = "idle"
        animateCommit = false
    }

    private fun commit(change: () -> Unit) {
        change()
        extents.clear()
        phase = "idle"
        animateCommit = loaded && allowed
        commitEpoch += 1
    }

    private fun remove(ids: List<String>, scope: CoroutineScope, change: () -> Unit) {
        job?.cancel()
        job = null
        // The interrupted collapse's change (a category switch, say) is applied, not overwritten.
        pending?.invoke()
        if (ids.isEmpty() || !allowed) {
            pending = null
            commit(change)
            return
        }
        pending = change
        // These starting values let an interrupted collapse go on from the current heights instead
        // of jumping back to 1.
        val starts = extents.toMap()
        val removed = ids.toSet()
        phase = "removing"
        job = scope.launch {
            val started = withFrameMillis { it }
            // Keeping the duration at least 1 means the division below never divides by zero.
            val duration = Motion.ms(320).coerceAtLeast(1).toFloat()
            while (true) {
                val progress = ((withFrameMillis { it } - started) / duration).coerceIn(0f, 1f)
                // Smoothstep easing
                val eased = progress * progress * (3f - 2f * progress)
                records.forEach { record ->
                    val start = starts[record.id] ?: 1f
                    val end = if (record.id in removed) 0f else 1f
                    extents[record.id] = start + (end - start) * eased
                }
                if (progress >= 1f) break
            }
            // Removed rows stay at 0 for one more frame, in the boundary phase, before the change
            // is committed.
            phase = "boundary"
            withFrameMillis {}
            // Pending is cleared before the commit, so a later settle or remove can't apply the
            // change a second time.
            pending = null
            commit(change)
            job = null
        }
    }

    val visible: List<CastRecord>
        get() = records.filter { (category == "全部" || it.category == category) && it.questionText.contains(search().trim()) }
}
