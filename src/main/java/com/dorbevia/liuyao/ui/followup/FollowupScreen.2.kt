package com.dorbevia.liuyao.ui.followup

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.theme.AppHaptics

private fun isNarrationOn(state: MutableState<Boolean>): Boolean = state.value

private fun setNarrationOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFollowingLatest(state: MutableState<Boolean>): Boolean = state.value

private fun setFollowingLatest(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isNarrationPending(state: MutableState<Boolean>): Boolean = state.value

private fun setNarrationPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Starts as true when a follow-up draft is already there.
private fun initialDraftState(model: AppModel): MutableState<Boolean> =
    mutableStateOf(model.followupDraft.isNotEmpty())

private fun hasDraft(state: MutableState<Boolean>): Boolean = state.value

private fun setHasDraft(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isComposerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setComposerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Sends the question (or the current draft) only when asking is allowed, the retry delay has
// passed and the trimmed text is 1 to 120 characters long.
private fun ask(
    model: AppModel,
    canAsk: Boolean,
    session: FollowupSession,
    record: CastRecord,
    services: AppServices,
    narration: ReplyNarration,
    followingLatest: MutableState<Boolean>,
    narrationOn: MutableState<Boolean>,
    narrationPending: MutableState<Boolean>,
    text: String? = null,
) {
    // When text is null the draft is checked, but session.ask still receives text itself, which
    // may be null.
    val question = text ?: model.followupDraft
    if (canAsk && session.retryAfterMs <= System.currentTimeMillis()) {
        // Trimming makes a whitespace-only question count as length 0, so it is rejected; for
        // example, "  hi  " counts as 2.
        val length = question.trim().length
        if (length in 1..120) {
            session.ask(model, record.id, services.readingClient, text) {
                // Any narration still playing is stopped before the new question's state is set.
                narration.stop()
                setFollowingLatest(followingLatest, true)
                // Pending narration copies whether narration is on at the moment this block runs,
                // so a reply is queued for reading only when narration was enabled.
                setNarrationPending(narrationPending, isNarrationOn(narrationOn))
                services.feedback.haptic.play(AppHaptics.tapButton)
                services.feedback.sound.play("sfx_ink_drop")
            }
        }
    }
}
