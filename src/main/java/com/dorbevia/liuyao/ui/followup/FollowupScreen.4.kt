package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppColor

// Radial ink glow behind the screen, drawn only in the dark theme.
private fun DrawScope.drawInkGlow() {
    if (!AppColor.isLight) {
        val paint = Brush.radialGradient(
            colors = listOf(AppColor.inkGlow, Color.Transparent),
            center = Offset(size.width * 0.53f, size.height * 0.55f),
            radius = 0.64f * size.width,
        )
        drawRect(paint)
    }
}

private fun popBack(model: AppModel) {
    model.pop()
}

private fun SemanticsPropertyReceiver.describeRounds(session: FollowupSession, records: List<FollowupRecord>) {
    // While a reply is pending, the busy message replaces the round count in the description.
    contentDescription = if (session.busy) "解卦人正在回复" else "已追问 ${records.size} 轮，共三轮"
}

private fun toggleReadAloud(
    narration: ReplyNarration,
    services: AppServices,
    beforeReadAloud: (() -> Unit) -> Unit,
    readAloud: MutableState<Boolean>,
    narrating: MutableState<Boolean>,
    session: FollowupSession,
    replyShown: Boolean,
    records: List<FollowupRecord>,
    fallbackText: String,
) {
    // Turning off takes effect at once. Turning on waits for beforeReadAloud, so the flag and the
    // saved preference change only if it runs the callback.
    if (readAloud.value) {
        readAloud.value = false
        narrating.value = false
        // Playback stops here along with both flags, not only on the next reply.
        narration.stop()
        // This is the same key the enable branch writes, so the saved choice always matches the
        // last toggle that took effect.
        services.prefs.edit().putBoolean("followupReadAloud", false).apply()
    } else {
        beforeReadAloud {
            readAloud.value = true
            services.prefs.edit().putBoolean("followupReadAloud", true).apply()
            // Read the latest answer right away when a reply is already on screen.
            if (!session.busy && replyShown) {
                // With no records yet, fallbackText is read instead of an answer.
                narration.play(records.lastOrNull()?.let { spoken(it.answer) } ?: fallbackText)
            }
        }
    }
}

private fun SemanticsPropertyReceiver.describeAs(description: String) {
    contentDescription = description
}

// Slide distance for entering content; no movement when motion is reduced.
private fun entryOffset(model: AppModel, fullSize: Int): Int {
    if (model.reduceMotion) {
        return 0
    }
    // Integer division: a full size of 1000 slides by 20, and any size under 50 gives 0.
    return fullSize / 50
}

@Composable
private fun AnimatedVisibilityScope.VoiceCaptionLayer(input: CloudVoiceInput, captionActive: MutableState<Boolean>) {
    LiveVoiceCaption(input, captionActive.value, Modifier.fillMaxSize())
}

@Composable
private fun AnimatedVisibilityScope.ThreadLayer(
    model: AppModel,
    scrollState: ScrollState,
    session: FollowupSession,
    records: List<FollowupRecord>,
    draftState: MutableState<Boolean>,
    canFollowUp: Boolean,
    cast: CastRecord,
    services: AppServices,
    narration: ReplyNarration,
    readAloudState: MutableState<Boolean>,
    narratingState: MutableState<Boolean>,
    question: String,
    fallbackReply: String,
    beforeReadAloud: (() -> Unit) -> Unit,
    voiceAvailable: Boolean,
    voiceState: MutableState<Boolean>,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FollowupThread(
            model, scrollState, session, records, draftState, canFollowUp, cast, services, narration,
            readAloudState, narratingState, question, fallbackReply, beforeReadAloud, voiceAvailable, voiceState,
        )
    }
}
