package com.dorbevia.liuyao.ui.followup

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppText
import com.dorbevia.liuyao.theme.ink2
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.localModel
import com.dorbevia.liuyao.ui.common.localServices
import com.dorbevia.liuyao.ui.localRouteOnTop
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

/**
 * Paragraphs of all sections in order; blank ones are dropped so narration has no empty gaps
 * between blocks.
 */
private fun spoken(output: JsonElement) =
    get(output, "sections").getList()
        .flatMap { section -> get(section, "paragraphs").getList() }
        .map { paragraph -> get(paragraph, "text").getText() }
        .filter { paragraph -> paragraph.isNotBlank() }
        .joinToString("\n\n")

@Composable
fun FollowupScreen() {
    val model = localModel.current
    val services = localServices.current
    val current = model.current
    if (current == null) {
        PageFrame {
            Text(AppText.noReading, Modifier.align(Alignment.Center), ink2)
        }
        return
    }
    // Keyed by reading id so switching readings gets that reading's own session.
    val session = remember(current.id) { model.followupSession(current.id) }
    val followups = current.followups
    val input = rememberVoiceInput(current.id)
    val narration = rememberReplyNarration(current.id)
    val onSpeechPermission = speechPermission()
    // Not keyed by reading, so the read-aloud choice carries across readings; it starts off unless
    // the preference says otherwise.
    val soundOn = remember { mutableStateOf(services.prefs.getBoolean("followupReadAloud", false)) }
    val feedbackPending = remember(current.id) { mutableStateOf(false) }
    // Set while a reply is awaited; consumed once the session settles.
    val awaitingReply = remember(current.id) { mutableStateOf(false) }

    val routeOnTop = localRouteOnTop.current
    val visible = routeOnTop && AppLifecycle.foreground  // route on top plus app in foreground
    // 答锚：watch 段最后一段若以问号收尾，取其最后一句作为提问；否则用 headline 兜底。
    val watch = get(current.reading, "sections").getList().firstOrNull { s -> get(s, "key").getText() == "watch" }
        ?.let { get(it, "paragraphs") }?.getList()?.lastOrNull()?.let { get(it, "text") }?.getText()
    // Example: "先看合作。下周能否成交？" drops the final mark, splits on sentence ends and yields "下周能否成交？".
    // An empty last piece gives null, so the prompt falls back to the headline.
    val anchor = (watch.orEmpty()).trim()
        .let { if (it.endsWith("？") || it.endsWith("?")) it.dropLast(1).split('。','！','？','!','?','\n').last().trim().takeIf { s -> s.isNotEmpty() }?.plus("？") else null }
    val topic = get(current.reading, "headline").getText()
    val prompt = anchor ?: if (topic.isBlank()) "你想接着聊哪件事？" else "刚才聊到「$topic」。"
    val sendPending = rememberSaveable(current.id) { sendPendingState(model) }
    val expanded = remember(current.id) { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val idle = input.phase == CloudVoiceInput.Phase.Idle
    // Asking needs a ready store, no teen mode, an idle session and fewer than 3 follow-ups.
    val canAsk = model.storeReady && !model.settings.teenMode && !session.busy && followups.size < 3

    // (a) once the retry wait has passed, refresh the session so asking unlocks again.
    LaunchedEffect(session.retryAfterMs, visible) {
        if (visible && session.retryAfterMs > 0) {
            // retryAfterMs is an absolute clock time, so an already-passed time waits zero. Keying
            // on visible cancels the wait when hidden and restarts it on return.
            delay((session.retryAfterMs - System.currentTimeMillis()).coerceAtLeast(0))
            session.refreshRetry()
        }
    }
    // (b) send a follow-up that was queued before this reading's screen opened.
    LaunchedEffect(current.id) {
        if (model.followupSendPending) {
            // Cleared before asking so a relaunch of this effect cannot send the queued question
            // twice.
            model.followupSendPending = false
            ask(model, canAsk, session, current, services, narration, feedbackPending, soundOn, awaitingReply)
        }
    }
    // (c) when hidden or voice input is active, stop narration and drop the awaited reply.
    LaunchedEffect(visible, idle) { if (!visible || !idle) { awaitingReply.value = false; narration.stop() } }
    // (d) when the session settles, give feedback and narrate the latest answer.
    val lastId = followups.lastOrNull()?.id
    LaunchedEffect(lastId, session.busy, session.error) {
        // Checked first so the same pass neither plays feedback nor narrates after a failed ask.
        if (session.error.isNotEmpty()) { awaitingReply.value = false; feedbackPending.value = false } // error => no reply; reset so no feedback/no spoken
        if (feedbackPending.value && !session.busy && followups.isNotEmpty()) {
            feedbackPending.value = false
            // The flag is consumed even when hidden or listening, so a late return does not buzz
            // for an old reply.
            if (visible && idle) services.feedback.haptic.play(AppHaptics.paragraphDone)
        }
        if (awaitingReply.value && !session.busy && followups.isNotEmpty()) {
            awaitingReply.value = false   // completion done; consume the gate
            if (visible && idle && soundOn.value && !model.settings.teenMode) narration.play(spoken(followups.last().answer))
        }
    }
    val scrollState = rememberScrollState()
    PageFrame(modifier = Modifier.testTag("page-followup")) { followupBody(model, input, followups, session, sendPending, idle, awaitingReply, narration, services, onSpeechPermission, prompt, current, soundOn, expanded, scrollState, canAsk, feedbackPending, anchor, visible, focusRequester) }
}
