/*
 * Lets the user view and edit the action plan of one record, keeping the text and its status in
 * Compose state and saving edits on the given coroutine scope. appear binds the editor to a record
 * id and to the model's current sessionIdentity, then loads. disappear stops later loads and
 * cancels the busy-indicator timer. edit and cancel fill or clear the model's shared actionDraft
 * and actionEditing flag, and save persists the trimmed draft in the background. Each call that
 * edits or saves first checks that the session captured by appear is still current, so a stale
 * editor cannot touch another session's draft.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.persistActionPlan
import com.dorbevia.liuyao.model.sourcePrefix
import com.dorbevia.liuyao.model.sourceTrimmed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ActionPlanEditor(private val scope: CoroutineScope) {
    var plan by mutableStateOf("")
        internal set
    var loaded by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        internal set
    var busyVisible by mutableStateOf(false)
        internal set
    var error by mutableStateOf("")
        internal set

    private var id = ""
    private var session = ""
    private var visible = false
    private var timer: Job? = null

    fun appear(model: AppModel, id: String) {
        visible = true
        this.id = id
        session = model.sessionIdentity
        load(model)
    }

    fun disappear() {
        visible = false
        timer?.cancel()
        timer = null
    }

    fun load(model: AppModel) {
        // Skipped while saving, so a reload cannot replace the plan before the new text has been
        // persisted; the save loads again when it ends if another record was opened meanwhile.
        if (!visible || busy) return
        try {
            // Reads every record and takes the first with the editor's id; a missing record clears
            // loaded, which makes edit and save return early until a later load finds it.
            val record = model.store.read().firstOrNull { it.id == id }
            if (record == null) {
                loaded = false
                error = "这条卦例已删除"
                return
            }
            plan = record.actionPlan
            loaded = true
            error = ""
        } catch (_: Exception) {
            loaded = false
            error = "记录暂时无法读取，请稍后重试"
        }
    }

    fun edit(model: AppModel, suggestion: String) {
        if (!loaded || busy || session != model.sessionIdentity) return
        // A stored plan is edited as it is, while an empty one starts the draft from the
        // suggestion's sourcePrefix(180).
        model.actionDraft = if (plan.isNotEmpty()) plan else suggestion.sourcePrefix(180)
        error = ""
        model.actionEditing = true
    }

    fun cancel(model: AppModel) {
        if (busy || session != model.sessionIdentity) return
        model.actionDraft = ""
        error = ""
        model.actionEditing = false
    }

    fun save(model: AppModel, completed: () -> Unit) {
        if (!loaded || busy || !model.actionEditing || session != model.sessionIdentity) return
        val next = model.actionDraft.sourceTrimmed
        // Captured before launching, so that after persisting the code can tell whether the saved
        // record and session are still the ones this editor shows.
        val editingId = id
        val editingSession = session
        busy = true
        busyVisible = false
        error = ""
        // Show the busy indicator only once saving takes noticeably long.
        timer = scope.launch {
            delay(Motion.ms(150).toLong())
            if (visible && busy) busyVisible = true
        }
        scope.launch {
            try {
                model.persistActionPlan(editingId, next)
                if (editingSession == model.sessionIdentity && editingId == id) {
                    plan = next
                    model.actionEditing = false
                    // completed runs only after a successful save of the record still shown, and
                    // only while the editor is visible.
                    if (visible) completed()
                }
            } catch (_: Exception) {
                if (
                    visible &&
                    editingSession == model.sessionIdentity &&
                    editingId == id
                ) {
                    error = "未能保存，请重试"
                }
            } finally {
                timer?.cancel()
                timer = null
                busy = false
                busyVisible = false
                // A record or session opened while saving had its load skipped; it loads now.
                if (editingId != id || editingSession != session) load(model)
            }
        }
    }
}
