package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.reading.ReadingSealMark

private fun onDraftChange(model: AppModel, text: String) {
    model.followupDraft = text
}

private fun onKeyboardSend(
    model: AppModel, fresh: Boolean, session: FollowupSession, record: CastRecord, services: AppServices,
    narration: ReplyNarration, errorFlag: MutableState<Boolean>, busyFlag: MutableState<Boolean>,
    pendingFlag: MutableState<Boolean>
) {
    // Keyboard send and the send button share the same ask path.
    ask(model, fresh, session, record, services, narration, errorFlag, busyFlag, pendingFlag)
}

private fun onSendClick(
    model: AppModel, fresh: Boolean, session: FollowupSession, record: CastRecord, services: AppServices,
    narration: ReplyNarration, errorFlag: MutableState<Boolean>, busyFlag: MutableState<Boolean>,
    pendingFlag: MutableState<Boolean>
) {
    ask(model, fresh, session, record, services, narration, errorFlag, busyFlag, pendingFlag)
}

private fun onFlagChange(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

// Spoken words are appended to the draft; a short utterance into an empty draft is asked at once,
// otherwise the editor flag is raised so the asker can review it.
private fun onSpokenWords(
    model: AppModel, record: CastRecord, session: FollowupSession, rounds: List<*>,
    editFlag: MutableState<Boolean>, fresh: Boolean, services: AppServices, narration: ReplyNarration,
    errorFlag: MutableState<Boolean>, busyFlag: MutableState<Boolean>, pendingFlag: MutableState<Boolean>,
    words: String, partial: Boolean
) {
    // Spoken words are dropped if the asker has moved to another record, a reply is still pending,
    // or three rounds already exist.
    if (model.currentId == record.id && !session.busy && rounds.size < 3) {
        val draft = model.followupDraft.trimEnd()
        // Trailing space is trimmed before joining, so "why " plus "now" becomes "why now" with
        // one space.
        model.followupDraft = if (draft.isEmpty()) words else "$draft $words"
        // Auto-ask needs a final result, a draft that was blank before this utterance, no retry
        // wait, and at most 120 trimmed characters; otherwise the editor opens for review.
        if (!partial && draft.isBlank() && session.retryAfterMs == 0L && words.trim().length <= 120) {
            ask(model, fresh, session, record, services, narration, errorFlag, busyFlag, pendingFlag)
        } else {
            editFlag.value = true
        }
    }
}

private fun onOpenEditor(flag: MutableState<Boolean>) {
    flag.value = true
}

private fun onClose(model: AppModel) {
    model.pop()
}

@Composable
private fun ResponseText(text: String, current: Boolean = true, modifier: Modifier = Modifier) {
    val model = LocalModel.current
    // With reduced motion the duration is 0, so size and colour change without animation.
    val duration = if (model.reduceMotion) 0 else 240
    val size by animateFloatAsState(if (current) 19f else 15f, animationSpec = tween(duration), label = "reply-size")
    val ink by animateColorAsState(if (current) AppColor.moon else AppColor.moonBody, animationSpec = tween(duration), label = "reply-ink")
    // Line height switches at once while size and colour animate over 240 ms.
    GlyphText(text, Face.Body, AppTheme.fs(size), ink, modifier.fillMaxWidth(), lineHeight = AppTheme.fs(if (current) 31f else 27f))
}

// A round's question beside its 一/二/三 seal mark.
@Composable
private fun RoundQuestion(index: Int, question: String, fresh: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // The clamp keeps the lookup in range: a fourth or later round reuses 三, and a negative
        // index shows 一.
        val mark = listOf("一", "二", "三")[index.coerceIn(0, 2)]
        ReadingSealMark(mark, fresh)
        GlyphText(question, Face.Body, AppTheme.fs(15f), AppColor.moon2, Modifier.weight(1f))
    }
}
