package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppTheme

internal fun submitDraft(model: AppModel, question: String, sending: MutableState<Boolean>) {
    model.followupDraft = question
    writeFlag(sending, true)
}

private fun MutableState<Boolean>.read(): Boolean = value

private fun MutableState<Boolean>.write(next: Boolean) { value = next }

private fun SemanticsPropertyReceiver.setReplyActions(function: (() -> Unit) -> Unit, narration: ReplyNarration, spoken: String) {
    customActions = listOf(
        CustomAccessibilityAction("听这条回复") {
            function { narration.play(spoken) }
            // Returning true reports the action as handled.
            true
        }
    )
}

/**
 * The flag is cleared before playback is handed to function.
 */
internal fun stopAndPlay(function: (() -> Unit) -> Unit, flag: MutableState<Boolean>, narration: ReplyNarration, spoken: String) { flag.write(false); function { narration.play(spoken) } }

// Fades the reply in and, unless motion is reduced, slides it up from 10dp below.
private fun GraphicsLayerScope.applyReplyMotion(animatable: Animatable<Float, AnimationVector1D>, model: AppModel) {
    alpha = animatable.value
    // Offset shrinks as the value rises: at 0.5 the reply sits 5dp low, at 1.0 it is in place.
    translationY = if (model.reduceMotion) 0f else 10.dp.toPx() * (1f - animatable.value)
}

@Composable
private fun AnimatedVisibilityScope.spokenReply(session: FollowupSession) {
    ResponseText(
        spoken(session.approved),
        modifier = Modifier.padding(start = (22f * AppTheme.fontScale().coerceAtLeast(1f) + 10f).dp)
    )
}

private fun AnimatedContentTransitionScope<*>.replyTransform(model: AppModel): ContentTransform =
    fadeIn(tween(280)) + scaleIn(tween(280), if (model.reduceMotion) 1f else .96f) togetherWith
        fadeOut(tween(280)) + scaleOut(tween(280), if (model.reduceMotion) 1f else .96f)

internal fun retryQuestion(session: FollowupSession, model: AppModel, flag: Boolean, record: CastRecord, services: AppServices, narration: ReplyNarration, sending: MutableState<Boolean>, notice: MutableState<Boolean>, deleted: MutableState<Boolean>) {
    // Resends the stored pending question rather than new input.
    ask(model, flag, session, record, services, narration, sending, notice, deleted, session.pendingQuestion)
}

private fun toggleAndClear(input: CloudVoiceInput, listening: MutableState<Boolean>) {
    writeFlag(listening, !readFlag(listening))

    // The message is cleared on every toggle, both when listening starts and when it stops.
    input.message = ""
}

private fun SemanticsPropertyReceiver.applyDescription(text: String) { contentDescription = text }
