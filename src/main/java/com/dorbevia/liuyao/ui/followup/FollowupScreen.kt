/*
 * Runs the follow-up conversation screen for the current reading. FollowupScreen takes the record
 * from LocalModel, derives the opening prompt, and remembers a session, voice input, narration and
 * flags for each reading id. It then runs effects that link the session's progress to retry waits,
 * queued sends, haptics and narration, and passes everything to followupBody. followupBody lays
 * out the top bar, swaps between the live voice caption and FollowupConversation, and ends with a
 * notice and the input dock from FollowupContent. Every send goes through ask: keyboard, send
 * button, spoken words, retry and queued sends. ask's callback raises feedbackPending and
 * awaitingReply, and the settle effect consumes them. model.followupDraft is the single draft that
 * the text field, the suggestion row and voice input all write.
 */
package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.model.RecordFailure
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppRule
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.ui.LocalRouteOnTop
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.CircleIconButton
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.WaitingInk
import com.dorbevia.liuyao.ui.common.fieldLabel
import com.dorbevia.liuyao.ui.common.placeholderSemantics
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.common.topSafe
import com.dorbevia.liuyao.ui.reading.ReadingSealMark
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement

/**
 * Turns a reading's JSON into plain text for display and speech. It visits every section's
 * paragraphs in order, reads each "text" value, drops blank ones and joins the rest with an empty
 * line between them. Example: paragraphs "A", "  " and "B" give "A\n\nB". The same text feeds the
 * reply bubbles, the read-aloud toggle, the settle effect and the approved reply shown under a
 * pending question.
 */
private fun spoken(output: JsonElement) =
    get(output, "sections").getList()
        .flatMap { section -> get(section, "paragraphs").getList() }
        .map { paragraph -> get(paragraph, "text").getText() }
        .filter { paragraph -> paragraph.isNotBlank() }
        .joinToString("\n\n")

/**
 * With no current record it shows the no-reading message and returns before any state is
 * remembered. Otherwise it keys its remembered state on the record id, so moving to another
 * reading gives a fresh session handle, voice input, narration and flags. It then works out the
 * prompt and canAsk, runs four effects and hands everything to followupBody.
 */
@Composable
fun FollowupScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val current = model.current
    if (current == null) {
        PageFrame {
            Text(RecordFailure.noReading.message.orEmpty(), Modifier.align(Alignment.Center), AppColor.ink2)
        }
        return
    }
    // The model supplies the session, and it is remembered per reading id, so the same handle
    // lasts across recompositions until the id changes.
    val session = remember(current.id) { model.followupSession(current.id) }
    val followups = current.followups
    val input = rememberVoiceInput(current.id)
    val narration = rememberReplyNarration(current.id)
    val onSpeechPermission = speechPermission()
    // Loaded from prefs once, under the same "followupReadAloud" key that toggleReadAloud writes.
    // It is not keyed on the id, so the setting carries over to other readings while this screen
    // stays composed.
    val soundOn = remember { mutableStateOf(services.prefs.getBoolean("followupReadAloud", false)) }
    // ask's callback raises this flag, and effect (d) consumes it to play the completion haptic
    // once per settled round.
    val feedbackPending = remember(current.id) { mutableStateOf(false) }
    // Set while a reply is awaited; consumed once the session settles.
    val awaitingReply = remember(current.id) { mutableStateOf(false) }

    val routeOnTop = LocalRouteOnTop.current
    val visible = routeOnTop && AppLifecycle.foreground  // route on top plus app in foreground
    // 答锚：watch 段最后一段若以问号收尾，取其最后一句作为提问；否则用 headline 兜底。
    val watch = get(current.reading, "sections").getList().firstOrNull { s -> get(s, "key").getText() == "watch" }
        ?.let { get(it, "paragraphs") }?.getList()?.lastOrNull()?.let { get(it, "text") }?.getText()
    // Example: "Wait. Which one?" ends with "?", so that mark is dropped. Splitting "Wait. Which
    // one" finds no separator, because the ASCII period is not in the list, so the anchor becomes
    // "Wait. Which one？" with a full-width mark. "Really??" leaves an empty last piece and yields
    // null.
    val anchor = (watch.orEmpty()).trim()
        .let { if (it.endsWith("？") || it.endsWith("?")) it.dropLast(1).split('。','！','？','!','?','\n').last().trim().takeIf { s -> s.isNotEmpty() }?.plus("？") else null }
    val topic = get(current.reading, "headline").getText()
    // The anchor wins. Otherwise a blank headline gives a fixed general question, and a non-blank
    // one gives a sentence quoting the headline.
    val prompt = anchor ?: if (topic.isBlank()) "你想接着聊哪件事？" else "刚才聊到「$topic」。"
    // Saved across configuration changes, per reading. It starts true when a draft already exists
    // and is passed down as FollowupContent's suppressFocus, so the editor does not take focus by
    // itself while the flag is true.
    val sendPending = rememberSaveable(current.id) { initialDraftState(model) }
    // True while the keyboard composer is shown instead of the voice key. It also drives the
    // conversation's bottom inset and hides the suggestion row.
    val expanded = remember(current.id) { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Any non-idle voice phase swaps the conversation for the live caption and disables the mode
    // and speaker buttons.
    val idle = input.phase == CloudVoiceInput.Phase.Idle
    // Asking needs a ready store, no teen mode, an idle session and fewer than 3 follow-ups.
    val canAsk = model.storeReady && !model.settings.teenMode && !session.busy && followups.size < AppRule.followupsPerCast

    // (a) once the retry wait has passed, refresh the session so asking unlocks again.
    LaunchedEffect(session.retryAfterMs, visible) {
        if (visible && session.retryAfterMs > 0) {
            // retryAfterMs is a wall-clock time in ms. A value 5000 ms ahead makes the effect
            // sleep 5000 ms; a time already past is clamped to 0 and refreshes at once. Because
            // visible is a key, leaving the screen cancels the wait, and coming back restarts it
            // with whatever time remains.
            delay((session.retryAfterMs - System.currentTimeMillis()).coerceAtLeast(0))
            session.refreshRetry()
        }
    }
    // (b) send a follow-up that was queued before this reading's screen opened.
    LaunchedEffect(current.id) {
        // The queued flag is cleared before asking, so this one-time effect cannot send it again.
        // ask gets no text, so it sends model.followupDraft, and the canAsk computed in this
        // composition decides whether the send goes out.
        if (model.followupSendPending) {
            model.followupSendPending = false
            ask(model, canAsk, session, current, services, narration, feedbackPending, soundOn, awaitingReply)
        }
    }
    // (c) when hidden or voice input is active, stop narration and drop the awaited reply.
    LaunchedEffect(visible, idle) { if (!visible || !idle) { awaitingReply.value = false; narration.stop() } }
    // (d) when the session settles, give feedback and narrate the latest answer.
    val lastId = followups.lastOrNull()?.id
    // Keyed on the last follow-up id, busy and error, so it reruns when an answer lands or the
    // session changes state. The error check comes first, so a failed round clears both flags
    // before either check below can fire. Each flag is consumed even when the screen is hidden or
    // recording; in that case the haptic or narration is simply skipped.
    LaunchedEffect(lastId, session.busy, session.error) {
        if (session.error.isNotEmpty()) { awaitingReply.value = false; feedbackPending.value = false } // error => no reply; reset so no feedback/no spoken
        if (feedbackPending.value && !session.busy && followups.isNotEmpty()) {
            feedbackPending.value = false
            if (visible && idle) services.feedback.haptic.play(AppHaptics.paragraphDone)
        }
        if (awaitingReply.value && !session.busy && followups.isNotEmpty()) {
            awaitingReply.value = false   // completion done; consume the gate
            // Narration also needs read-aloud on and teen mode off. It reads the newest
            // follow-up's answer through spoken.
            if (visible && idle && soundOn.value && !model.settings.teenMode) narration.play(spoken(followups.last().answer))
        }
    }
    // Kept here so the scroll position outlives ThreadLayer, which leaves composition while the
    // voice caption is shown.
    val scrollState = rememberScrollState()
    PageFrame(modifier = Modifier.testTag("page-followup")) { followupBody(model, input, followups, session, sendPending, idle, awaitingReply, narration, services, onSpeechPermission, prompt, current, soundOn, expanded, scrollState, canAsk, feedbackPending, anchor, visible, focusRequester) }
}

/**
 * The reading's voice input: one CloudVoiceInput per reading id. A recording is cancelled when the
 * app pauses and when the page leaves composition.
 */
@Composable
private fun rememberVoiceInput(id: String): CloudVoiceInput {
    // A new id builds a new CloudVoiceInput. The DisposableEffect below is keyed on it, so it then
    // removes the old observer and cancels the old input.
    val voice = remember(id) { CloudVoiceInput() }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, voice) {
        // Only ON_PAUSE cancels; resuming does not restart a recording.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) voice.cancel() }
        owner.lifecycle.addObserver(observer)
        // 语音会话退出清理：移除生命周期观察者并取消当前语音会话。
        onDispose {
            owner.lifecycle.removeObserver(observer)
            voice.cancel()
        }
    }
    return voice
}

/**
 * Plain getter and setter for the Boolean flags that ask receives as separate MutableState
 * parameters.
 */
private fun isNarrationOn(state: MutableState<Boolean>): Boolean = state.value

private fun setNarrationOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isFeedbackPending(state: MutableState<Boolean>): Boolean = state.value

private fun setFeedbackPending(state: MutableState<Boolean>, value: Boolean) {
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
    feedbackPending: MutableState<Boolean>,
    narrationOn: MutableState<Boolean>,
    narrationPending: MutableState<Boolean>,
    text: String? = null,
) {
    // With no text, the draft is the question; keyboard, send-button, voice and queued sends all
    // work this way. retryQuestion passes the pending question instead.
    val question = text ?: model.followupDraft
    // retryAfterMs is a wall-clock deadline, and 0 or any past time passes. canAsk already covers
    // store readiness, teen mode, a busy session and the round limit.
    if (canAsk && session.retryAfterMs <= System.currentTimeMillis()) {
        // Example: "  why?  " trims to 4 characters and passes. An all-space draft trims to 0, and
        // an over-long one exceeds followupMaxLength; both return with no feedback at all.
        val length = question.trim().length
        if (length in 1..AppRule.followupMaxLength) {
            // The lambda stops any narration and marks the completion haptic as pending. It also
            // copies the current read-aloud setting into narrationPending, which is awaitingReply
            // in FollowupScreen's wiring. Then it plays the tap haptic and the ink-drop sound.
            session.ask(model, record.id, services.readingClient, text) {
                narration.stop()
                setFeedbackPending(feedbackPending, true)
                setNarrationPending(narrationPending, isNarrationOn(narrationOn))
                services.feedback.haptic.play(AppHaptics.tapButton)
                services.feedback.sound.play("sfx_ink_drop")
            }
        }
    }
}

// The page under the route: top bar (back, title and rounds, read-aloud), the live voice caption while
// recording or else the conversation, notices, and the input dock or, after three rounds, the way back.
@Composable
private fun followupBody(
    model: AppModel,
    input: CloudVoiceInput,
    list: List<FollowupRecord>,
    session: FollowupSession,
    sendPending: MutableState<Boolean>,
    idle: Boolean,
    awaitingReply: MutableState<Boolean>,
    narration: ReplyNarration,
    services: AppServices,
    onSpeechPermission: (() -> Unit) -> Unit,
    prompt: String,
    record: CastRecord,
    soundOn: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    scrollState: ScrollState,
    canAsk: Boolean,
    feedbackPending: MutableState<Boolean>,
    anchor: String?,
    visible: Boolean,
    focusRequester: FocusRequester,
) {
    val speakerOn by soundOn
    // Not keyed on the reading. VoiceKey writes it through onVoiceActiveChange and
    // LiveVoiceCaption reads it, so both see the same value.
    val discarding = remember { mutableStateOf(false) }
    Column(Modifier
        .fillMaxSize()
        .drawBehind {
            // Drawn behind the content: first the glow, then a gold star near the top right and an
            // accent star near the bottom left. Each star is placed as a fraction of the column's
            // size, e.g. at 76% of the width and 14% of the height.
            drawInkGlow()
            drawStar(center = Offset(size.width * 0.76f, size.height * 0.14f),
                outerRadius = 54.dp.toPx(),
                innerRadius = 20.dp.toPx(),
                color = AppColor.gold,
                alpha = 0.24f,
                angle = 25.degrees)
            drawStar(center = Offset(size.width * 0.18f, size.height * 0.82f),
                outerRadius = 46.dp.toPx(),
                innerRadius = 17.dp.toPx(),
                color = AppColor.accent,
                alpha = 0.28f,
                angle = -20.degrees)
        }
        .padding(top = topSafe())
        .navigationBarsPadding()
        .imePadding(),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // A fixed 44 dp bar with the back button, the title column and the speaker toggle pushed
        // apart.
        Row(Modifier
            .fillMaxWidth()
            .height(44.dp)
            .padding(horizontal = AppSpace.pageGutter - AppDecor.iconShift(44.dp, 18.dp)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            CircleIconButton("back", "返回解读", Modifier.offset(x = (AppDecor.iconAlign * -3.7f).dp), "followup-back", AppColor.goldHairline) {
                // This back button and the button shown after the last round both just pop the
                // model's route.
                popBack(model)
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally) {
                GlyphText("\u89E3\u5366\u4EBA", Face.uiTitle, AppTheme.fs(15f), AppColor.gold,
                    letterSpacing = AppTheme.fs(AppDecor.track(4f)))
                Row(
                    Modifier
                        .testTag("followup-count")
                        .clearAndSetSemantics {
                            contentDescription = "\u5BF9\u8BDD\u8FDB\u5EAF\uFF0C" + when {
                                session.busy -> "\u6B63\u5728\u56DE\u590D"
                                // list.size counts the answered rounds. With one round the
                                // remaining count is 3 - 1 = 2.
                                list.size >= AppRule.followupsPerCast -> "\u5DF2\u5B8C\u6210 3 \u4E2A\u5B9C\u95EE\u4E4B\u95EE"
                                else -> "\u8FD8\u80FD\u8FDE\u95EE ${AppRule.followupsPerCast - list.size} \u4E2A\u5B9C\u95EE\u4E4B\u95EE"
                            }
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    GlyphText(record.name(model.settings.tradNames), Face.HexName, AppTheme.fs(12f), AppColor.moon3)
                    // The visible line shows the record name in the user's chosen name style, then
                    // either a replying notice or the asked count out of 3.
                    GlyphText(" · ${if (session.busy) "正在回复…" else "已问 ${list.size}/3"}", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
                }
            }
            // The description names the action a tap would perform, so it flips with speakerOn.
            val speakerDesc =
                if (speakerOn) "\u5173\u95ED\u56DE\u590D\u64AD\u62A5" else "\u5F00\u542F\u56DE\u590D\u64AD\u62A5"
            // The speaker is disabled in teen mode and whenever voice input is not idle.
            val speakerReady = !model.settings.teenMode && idle
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .border(1.dp, AppColor.goldHairline, CircleShape)
                    .tap(speakerReady, speakerDesc) {
                        // idle is passed as replyShown. The opening prompt is passed as the
                        // fallback text, read when there are no follow-ups yet.
                        toggleReadAloud(narration, services, onSpeechPermission, soundOn, awaitingReply, session, idle, list, prompt)
                    }
                    .semantics {
                        contentDescription = speakerDesc
                    }
                    .testTag("followup-speaker"),
                contentAlignment = Alignment.Center
            ) {
                VoiceGlyph(
                    if (speakerOn) VoiceIcon.Speaker else VoiceIcon.Muted,
                    AppColor.glyph,
                    18.dp
                )
            }
        }
        // Takes all the height left between the top bar and the bottom controls.
        Box(Modifier
            .weight(1f)
            .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The two AnimatedVisibility blocks use opposite conditions, so only one is shown
            // once a transition ends: the live caption while recording, the conversation otherwise.
            androidx.compose.animation.AnimatedVisibility(visible = !idle,
                enter = fadeIn(animationSpec = tween(180)) + slideInVertically(animationSpec = tween(180)) {
                    // slideInVertically's lambda receives the content height, and entryOffset
                    // turns it into a small downward starting offset.
                    entryOffset(model, it)
                },
                exit = fadeOut(animationSpec = tween(180))) {
                VoiceCaptionLayer(input, discarding)
            }
            androidx.compose.animation.AnimatedVisibility(visible = idle,
                enter = fadeIn(animationSpec = tween(180)),
                exit = fadeOut(animationSpec = tween(180))) {
                ThreadLayer(model, scrollState, session, list, expanded, canAsk, record, services, narration,
                    feedbackPending, awaitingReply, prompt, anchor, onSpeechPermission, visible, soundOn)
            }
        }
        // Teen mode overrides everything. Otherwise the voice input's message wins, and
        // narration's message shows only when that one is empty; an empty result shows no notice.
        val noticeText = if (model.settings.teenMode) "未成年人模式已关闭在线追问。" else input.message.ifEmpty { narration.message }
        if (noticeText.isNotEmpty()) {
            GlyphText(
                noticeText,
                Face.BodyStrong,
                AppTheme.fs(12f),
                AppColor.moon2,
                Modifier.padding(
                    start = AppSpace.pageGutter,
                    end = AppSpace.pageGutter,
                    bottom = 8.dp
                ),
                textAlign = TextAlign.Center
            )
        }
        // Once list.size reaches followupsPerCast, the input dock is replaced by a button that
        // pops back to the reading.
        val followUpEnabled = list.size < AppRule.followupsPerCast
        if (!followUpEnabled) Box(Modifier
            .fillMaxWidth()
            .padding(horizontal = 56.dp), contentAlignment = Alignment.TopStart) {
            GoldButton("回看本次解读",
                testTag = "followup-completed-back",
                reduceMotion = model.reduceMotion) {
                onClose(model)
            }
        }
        else {
            // The typed question is capped at 120 characters
            if (expanded.value && model.followupDraft.trim().length > AppRule.followupMaxLength) {
                // Example: a trimmed draft of 125 characters against a limit of 120 reports an
                // excess of 5. This shows only while the composer is open.
                GlyphText("已超过 ${model.followupDraft.trim().length - AppRule.followupMaxLength} 字，删减后即可发送。",
                    Face.Body,
                    AppTheme.fs(13f),
                    AppColor.moon2)
            }
            Row(Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The mode button works only while idle. toggleAndClear flips the composer flag
                // and clears the voice input's message.
                val modeDesc = if (expanded.value) "切换到按住说话" else "键盘输入"
                Box(Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(AppColor.ink2)
                    .border(1.dp, AppColor.edge(0.24f), CircleShape)
                    .tap(idle, modeDesc) { toggleAndClear(input, expanded) }
                    .semantics {
                        contentDescription = modeDesc
                    }
                    .testTag("followup-mode"),
                    contentAlignment = Alignment.Center) {
                    // The icon shows the mode a tap switches to: a microphone while the keyboard
                    // composer is open, a keyboard otherwise. Reduced motion makes the crossfade
                    // instant.
                    Crossfade(targetState = expanded.value, animationSpec = tween(if (model.reduceMotion) 0 else 280), label = "input-icon") { keyboard ->
                        VoiceGlyph(if (keyboard) VoiceIcon.Microphone else VoiceIcon.Keyboard, AppColor.moon2)
                    }
                }
                // Swaps the composer with a fade and a slight scale, or instantly under reduced
                // motion. Each branch renders FollowupContent with the keyboard flag for that
                // state.
                AnimatedContent(targetState = expanded.value,
                    modifier = Modifier.weight(1f),
                    transitionSpec = {
                        if (model.reduceMotion) fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                        else (fadeIn(tween(180)) + scaleIn(initialScale = .96f)) togetherWith (fadeOut(tween(120)) + scaleOut(targetScale = 1.04f))
                    },
                    label = "composer") { keyboard ->
                    FollowupContent(model, session, record, services, canAsk, list, narration, input, keyboard,
                        focusRequester, sendPending, discarding, feedbackPending, awaitingReply, soundOn, expanded)
                }
                // Shown after a failed send from voice mode while a draft is still present. It
                // offers a way into the editor to change the text and send it again.
                if (!expanded.value && session.error.isNotEmpty() &&
                    model.followupDraft.isNotBlank()
                ) {
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .tap(
                                true,
                                "\u7F16\u8F91\u540E\u91CD\u8BD5"
                            ) {
                                onOpenEditor(expanded)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        GlyphText(
                            "\u7F16\u8F91\u540E\u91CD\u8BD5",
                            Face.BodyStrong,
                            AppTheme.fs(13f),
                            AppColor.accentText
                        )
                    }
                }
            }
        }
        // Always shown at the bottom, whether the dock or the completed button is visible.
        GlyphText(
            "由 AI 生成",
            Face.BodyStrong,
            AppTheme.fs(11f),
            AppColor.moon3,
            Modifier.padding(top = 8.dp, bottom = 6.dp).testTag("followup-notice")
        )
    }
}

// Radial ink glow behind the screen, drawn only in the dark theme.
private fun DrawScope.drawInkGlow() {
    if (!AppColor.isLight) {
        // Example: on a 400 px wide canvas the gradient is centred slightly right of and below the
        // middle, with a 256 px radius, and fades to transparent.
        val paint = Brush.radialGradient(
            colors = listOf(AppColor.inkGlow, Color.Transparent),
            center = Offset(size.width * 0.53f, size.height * 0.55f),
            radius = 0.64f * size.width,
        )
        drawRect(paint)
    }
}

// A five-pointed star: ten corners alternate between the outer and inner radius, the first point
// turned angle degrees clockwise from straight up.
private fun DrawScope.drawStar(center: Offset, outerRadius: Float, innerRadius: Float, color: Color, alpha: Float, angle: Float) {
    val star = Path()
    for (i in 0 until 10) {
        val radius = if (i % 2 == 0) outerRadius else innerRadius
        // Corner i sits at angle − 90 + 36·i degrees. The −90 moves 0° to straight up, since y
        // grows downwards on screen. Example: angle 25 puts the first outer point at −65°, up and
        // to the right, and ten 36° steps complete the full circle.
        val turn = Math.toRadians((angle - 90f + 36f * i).toDouble())
        val x = center.x + radius * cos(turn).toFloat()
        val y = center.y + radius * sin(turn).toFloat()
        if (i == 0) star.moveTo(x, y) else star.lineTo(x, y)
    }
    star.close()
    // With a colour and an alpha, drawPath fills the outline under its default fill style.
    drawPath(star, color, alpha)
}

/**
 * Only converts to Float; drawStar does the conversion to radians.
 */
private val Int.degrees: Float get() = toFloat()

private fun popBack(model: AppModel) {
    model.pop()
}

/**
 * Turning read-aloud off clears both the read-aloud and narrating flags, stops playback and saves
 * false. Turning it on goes through beforeReadAloud, and nothing changes unless that hands control
 * back to the lambda. The preference key matches the one FollowupScreen loads.
 */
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
    if (readAloud.value) {
        readAloud.value = false
        narrating.value = false
        narration.stop()
        services.prefs.edit().putBoolean("followupReadAloud", false).apply()
    } else {
        beforeReadAloud {
            readAloud.value = true
            services.prefs.edit().putBoolean("followupReadAloud", true).apply()
            // Read the latest answer right away when a reply is already on screen.
            if (!session.busy && replyShown) {
                // With no follow-ups yet, the fallback text is read instead.
                narration.play(records.lastOrNull()?.let { spoken(it.answer) } ?: fallbackText)
            }
            // While a reply is still pending, the flag set here has it read once it lands.
            if (session.busy) narrating.value = true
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
    // Example: a 1000 px tall caption starts 20 px below its resting place.
    return fullSize / 50
}

@Composable
private fun AnimatedVisibilityScope.VoiceCaptionLayer(input: CloudVoiceInput, discarding: MutableState<Boolean>) {
    LiveVoiceCaption(input, discarding.value, Modifier.fillMaxSize())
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
    feedbackPending: MutableState<Boolean>,
    awaitingReply: MutableState<Boolean>,
    prompt: String,
    anchor: String?,
    beforeReadAloud: (() -> Unit) -> Unit,
    visible: Boolean,
    soundOn: MutableState<Boolean>,
) {
    // BoxWithConstraints supplies the maxHeight that FollowupConversation uses for its minimum
    // height and its bottom inset.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FollowupConversation(
            model, scrollState, session, records, draftState, canFollowUp, cast, services, narration,
            feedbackPending, awaitingReply, prompt, anchor, beforeReadAloud, visible, soundOn,
        )
    }
}

// Scrolling conversation: the opening prompt, the answered rounds, the pending question,
// errors and the retry control.
@Composable
fun BoxWithConstraintsScope.FollowupConversation(
    model: AppModel,
    scroll: ScrollState,
    session: FollowupSession,
    history: List<FollowupRecord>,
    draftExpanded: MutableState<Boolean>,
    canSend: Boolean,
    record: CastRecord,
    services: AppServices,
    replyNarration: ReplyNarration,
    feedbackPending: MutableState<Boolean>,
    awaitingReply: MutableState<Boolean>,
    prompt: String,
    anchor: String?,
    onNarrate: (() -> Unit) -> Unit,
    visible: Boolean,
    soundOn: MutableState<Boolean>,
) {
    val expanded = draftExpanded.value
    // The bottom padding is a fraction of the viewport height. With maxHeight 600 dp it is 204 dp
    // when the composer is closed and 60 dp when open; reduced motion makes the change instant.
    val expandedInset by animateFloatAsState(
        targetValue = if (expanded) 0.10f else 0.34f,
        animationSpec = tween(if (model.reduceMotion) 0 else 280),
        label = "conversation-inset",
    )

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .heightIn(min = maxHeight)
            .padding(
                start = AppSpace.pageGutter,
                top = 24.dp,
                end = AppSpace.pageGutter,
                bottom = maxHeight * expandedInset,
            )
            .testTag("followup-scroll"),
        verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.Bottom),
    ) {
        // The empty state appears only when nothing has been answered and nothing is pending.
        if (history.isEmpty() && session.pendingQuestion.isBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ResponseText(prompt)
                // The suggested question comes from the original reading.
                val suggestion = record.reading.get("followups").list.firstOrNull()?.text.orEmpty()
                // The suggestion is hidden whenever there is an anchor question, draft text or an
                // open draft, so it never overwrites the user's input.
                if (anchor == null && suggestion.isNotEmpty() && !expanded && model.followupDraft.isBlank()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .tap(label = suggestion) {
                                // Tapping the suggestion copies it into the draft and opens the
                                // composer for review instead of sending it.
                                model.followupDraft = suggestion
                                draftExpanded.value = true
                            },
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        StrokeIcon("fillIn", 14.dp, AppColor.accentText)
                        GlyphText(
                            suggestion,
                            Face.Body,
                            AppTheme.fs(15f),
                            AppColor.accentText,
                        )
                    }
                }
            }
        }
        // The heading is a polite live region, so screen readers announce it when it first appears
        // after an answer.
        if (history.isNotEmpty()) {
            GlyphText("本次追问", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        heading()
                        liveRegion = LiveRegionMode.Polite
                    }
                    .testTag("followup-history-heading"),
                letterSpacing = AppTheme.fs(AppDecor.track(1.4f)),
                textAlign = TextAlign.Center)
        }
        history.forEachIndexed { index, item ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .testTag("followup-history-$index"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The merged semantics read the round number, counted from 1, together with the
                // question.
                Box(Modifier.semantics(mergeDescendants = true) {
                    contentDescription = "问题 ${index + 1}：${item.question}"
                }) { RoundQuestion(index, item.question, false) }
                val fullReply = spoken(item.answer)
                // A per-answer toggle keyed on the follow-up id. Tapping the reply flips it to
                // show or hide the listen control.
                var replyExpanded by remember(item.id) { mutableStateOf(false) }
                ResponseText(
                    fullReply,
                    item.id == history.last().id && session.pendingQuestion.isBlank(),
                    Modifier
                        .padding(start = (22f * AppTheme.fontScale().coerceAtLeast(1f) + 10f).dp)
                        .pointerInput(item.id) { detectTapGestures { replyExpanded = !replyExpanded } }
                        .semantics {
                            contentDescription = "解卦人回复：$fullReply"
                            // The accessibility click offers the same listen action as the tap
                            // control. It is routed through onNarrate, which decides whether
                            // playback runs, and returning true reports it as handled.
                            onClick(label = "听这条回复") {
                                onNarrate { replyNarration.play(fullReply) }
                                true
                            }
                        },
                )
                if (replyExpanded) {
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .tap(label = "听这条回复") {
                                // The control collapses before playback is requested.
                                replyExpanded = false
                                onNarrate { replyNarration.play(fullReply) }
                            },
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        GlyphText(
                            "听这条回复",
                            Face.BodyStrong,
                            AppTheme.fs(13f),
                            AppColor.accentText,
                        )
                    }
                }
            }
        }
        if (session.pendingQuestion.isNotEmpty()) {
            // Keyed on the round count and the question text, so a new pending question gets a
            // fresh Animatable at 0 and replays the fade-in.
            key(history.size, session.pendingQuestion) {
                val opacity = remember { Animatable(0f) }
                LaunchedEffect(Unit) { followupEntranceAnimation(opacity) }
                Column(
                    Modifier.graphicsLayer { alpha = if (model.reduceMotion) 1f else opacity.value },
                    verticalArrangement = Arrangement.Top,
                ) {
                    RoundQuestion(history.size, session.pendingQuestion, true)
                    // The waiting ink and label show only while busy and before approved content
                    // exists. Once approved is set, it fades in beneath the question.
                    if (session.busy && session.approved.isNull) {
                        Row(
                            Modifier.padding(start = (22f * AppTheme.fontScale().coerceAtLeast(1f) + 2f).dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The ink animation stops when the screen is hidden or motion is
                            // reduced.
                            WaitingInk(visible && !model.reduceMotion, 30.dp)
                            GlyphText("正在起笔…", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3)
                        }
                    }
                    AnimatedVisibility(
                        visible = !session.approved.isNull,
                        enter = fadeIn(tween(180)),
                        exit = fadeOut(tween(180)),
                    ) { ResponseText(spoken(session.approved)) }
                }
            }
        }
        // Errors use an assertive live region, so they interrupt other announcements.
        if (session.error.isNotEmpty()) {
            GlyphText(
                session.error,
                Face.Body,
                AppTheme.fs(14f),
                AppColor.cinnabarHi,
                Modifier
                    .semantics(mergeDescendants = true) {
                        liveRegion = LiveRegionMode.Assertive
                    }
                    .testTag("followup-error"),
            )
            // Retry appears only in voice mode, with a question pending and no retry time set at
            // all (exactly 0); a set time is handled by effect (a) in FollowupScreen. The tap is
            // enabled by canSend.
            if (!expanded && session.pendingQuestion.isNotEmpty() && session.retryAfterMs == 0L) {
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .tap(canSend, "重新发送") {
                            // retryQuestion resends the pending question text, not the draft.
                            retryQuestion(
                                session,
                                model,
                                canSend,
                                record,
                                services,
                                replyNarration,
                                feedbackPending,
                                soundOn,
                                awaitingReply,
                            )
                        }
                        .testTag("followup-retry"),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    GlyphText(
                        "重新发送",
                        Face.BodyStrong,
                        AppTheme.fs(14f),
                        AppColor.accentText,
                    )
                }
            }
        }
    }
    // Keep the newest content in view whenever the conversation changes.
    LaunchedEffect(
        session.pendingQuestion,
        session.approved,
        session.error,
        history.lastOrNull()?.id,
        draftExpanded.value,
    ) {
        // The keys include the composer flag, because opening or closing the composer changes the
        // bottom inset the content sits above.
        scroll.animateScrollTo(scroll.maxValue)
    }
}

// Follow-up input area: a text field row in keyboard mode, otherwise the voice key.
@Composable
private fun AnimatedContentScope.FollowupContent(model: AppModel,
session: FollowupSession,
record: CastRecord,
services: AppServices,
ready: Boolean,
history: List<*>,
narration: ReplyNarration,
voiceInput: CloudVoiceInput,
editing: Boolean,
focusRequester: FocusRequester,
suppressFocus: MutableState<Boolean>,
voiceActive: MutableState<Boolean>,
feedbackPending: MutableState<Boolean>,
awaitingReply: MutableState<Boolean>,
soundOn: MutableState<Boolean>,
expanded: MutableState<Boolean>) {
// editing selects the keyboard composer; the else branch renders the voice key.
if(editing) {
Row(
Modifier.fillMaxWidth()
.heightIn(min = 52.dp)
.clip(CircleShape)
.background(AppColor.ink2)
.padding(start = 16.dp, end = 4.dp),
verticalAlignment = Alignment.CenterVertically,
horizontalArrangement = Arrangement.spacedBy(4.dp)
) {
Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
// The placeholder sits under the field in the same box and shows only while the draft is empty.
if(model.followupDraft.isEmpty())
GlyphText("输入你的问题…", Face.Body, AppTheme.fs(15f), AppColor.moon3,
Modifier.placeholderSemantics())
BasicTextField(
value = model.followupDraft,
onValueChange = { model.followupDraft = it },
enabled = ready,
textStyle = appTextStyle(Face.Body, AppTheme.fs(15f), AppColor.moon),
keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
keyboardActions = KeyboardActions(onSend = {
onKeyboardSend(model, ready, session, record, services, narration,
feedbackPending, soundOn, awaitingReply)
}),
singleLine = true,
cursorBrush = SolidColor(AppColor.accent),
modifier = Modifier.fillMaxWidth()
.focusRequester(focusRequester)
.fieldLabel("输入你的问题")
.testTag("followup-input")
)
}
// Stricter than ask: any retry time that is set, past or not, keeps the button disabled while
// retryAfterMs is non-zero. A draft of "   " trims to 0 and also keeps it disabled.
val canSend = ready && session.retryAfterMs == 0L && model.followupDraft.trim().length in 1..AppRule.followupMaxLength
Box(
Modifier.heightIn(min = 44.dp)
.clip(CircleShape)
.background(AppColor.accent)
.tap(canSend, "发送追问") {
onSendClick(model, ready, session, record, services, narration,
feedbackPending, soundOn, awaitingReply)
}
.padding(horizontal = 12.dp)
.testTag("followup-send"), contentAlignment = Alignment.Center) {
GlyphText("发送", Face.BodyStrong, AppTheme.fs(14f), AppColor.onAccent)
}
}
// Runs when the composer opens or suppressFocus changes. withFrameNanos waits one frame so the
// field is laid out before focus is requested.
LaunchedEffect(editing, suppressFocus.value) {
if(editing && !suppressFocus.value) {
withFrameNanos {}
focusRequester.requestFocus()
}
}
} else {
// The list handed to VoiceKey holds five fixed terms plus the record's name, built with false
// where the title bar passes settings.tradNames.
val prompts = listOf(
"六爻",
"解卦",
"动爻",
"世爻",
"应爻",
record.name(false)
)
// Transcripts go to onSpokenWords, with VoiceKey's review flag passed on as partial.
VoiceKey(voiceInput, ready, prompts,
voiceActive = voiceActive.value,
onVoiceActiveChange = { voiceActive.value = it },
onTranscript = { text, review ->
onSpokenWords(model, record, session, history, expanded, ready, services, narration,
feedbackPending, soundOn, awaitingReply, text, review)
},
modifier = Modifier.fillMaxWidth().padding(end = 54.dp))
}
}

private fun onDraftChange(model: AppModel, text: String) {
    model.followupDraft = text
}

/**
 * Behaves exactly like onSendClick: both send the draft through ask with no explicit text.
 */
private fun onKeyboardSend(
    model: AppModel, canAsk: Boolean, session: FollowupSession, record: CastRecord, services: AppServices,
    narration: ReplyNarration, feedbackPending: MutableState<Boolean>, soundOn: MutableState<Boolean>,
    awaitingReply: MutableState<Boolean>
) {
    ask(model, canAsk, session, record, services, narration, feedbackPending, soundOn, awaitingReply)
}

private fun onSendClick(
    model: AppModel, canAsk: Boolean, session: FollowupSession, record: CastRecord, services: AppServices,
    narration: ReplyNarration, feedbackPending: MutableState<Boolean>, soundOn: MutableState<Boolean>,
    awaitingReply: MutableState<Boolean>
) {
    ask(model, canAsk, session, record, services, narration, feedbackPending, soundOn, awaitingReply)
}

private fun onFlagChange(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

// Spoken words are appended to the draft; a short utterance into an empty draft is asked at once,
// otherwise the editor flag is raised so the asker can review it.
private fun onSpokenWords(
    model: AppModel, record: CastRecord, session: FollowupSession, rounds: List<*>,
    editFlag: MutableState<Boolean>, canAsk: Boolean, services: AppServices, narration: ReplyNarration,
    feedbackPending: MutableState<Boolean>, soundOn: MutableState<Boolean>, awaitingReply: MutableState<Boolean>,
    words: String, partial: Boolean
) {
    // The words are dropped if the user has moved to another reading, a round is in flight or the
    // round limit is reached.
    if (model.currentId == record.id && !session.busy && rounds.size < AppRule.followupsPerCast) {
        val draft = model.followupDraft.trimEnd()
        // Example: draft "Will it  " and words "work out" give "Will it work out". An empty draft
        // takes the words unchanged.
        model.followupDraft = if (draft.isEmpty()) words else "$draft $words"
        // draft holds the value from before the append. Auto-send needs a blank prior draft, a
        // final rather than review transcript, no retry time set and words within the limit; ask
        // then sends the updated draft. Anything else opens the composer for review.
        if (!partial && draft.isBlank() && session.retryAfterMs == 0L && words.trim().length <= AppRule.followupMaxLength) {
            ask(model, canAsk, session, record, services, narration, feedbackPending, soundOn, awaitingReply)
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
    // Size and colour animate between the current and past styles over 240 ms, or instantly under
    // reduced motion. The line height switches without animation.
    val duration = if (model.reduceMotion) 0 else 240
    val size by animateFloatAsState(if (current) 19f else 15f, animationSpec = tween(duration), label = "reply-size")
    val ink by animateColorAsState(if (current) AppColor.moon else AppColor.moonBody, animationSpec = tween(duration), label = "reply-ink")
    GlyphText(text, Face.Body, AppTheme.fs(size), ink, modifier.fillMaxWidth(), lineHeight = AppTheme.fs(if (current) 31f else 27f))
}

// A round's question beside its 一/二/三 seal mark.
@Composable
private fun RoundQuestion(index: Int, question: String, fresh: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Rounds past the third reuse the third mark, and a negative index uses the first.
        val mark = listOf("一", "二", "三")[index.coerceIn(0, 2)]
        ReadingSealMark(mark, fresh)
        GlyphText(question, Face.Body, AppTheme.fs(15f), AppColor.moon2, Modifier.weight(1f))
    }
}

internal fun submitDraft(model: AppModel, question: String, sending: MutableState<Boolean>) {
    // Writes the question into the shared draft, then raises the given flag through write.
    model.followupDraft = question
    sending.write(true)
}

/**
 * Minimal accessors used by submitDraft, stopAndPlay and toggleAndClear.
 */
private fun MutableState<Boolean>.read(): Boolean = value

private fun MutableState<Boolean>.write(next: Boolean) { value = next }

private fun SemanticsPropertyReceiver.setReplyActions(function: (() -> Unit) -> Unit, narration: ReplyNarration, spoken: String) {
    customActions = listOf(
        CustomAccessibilityAction("听这条回复") {
            function { narration.play(spoken) }
            true
        }
    )
}

/**
 * Clears the flag first, then hands playback to function, which decides whether narration.play
 * runs.
 */
internal fun stopAndPlay(function: (() -> Unit) -> Unit, flag: MutableState<Boolean>, narration: ReplyNarration, spoken: String) { flag.write(false); function { narration.play(spoken) } }

// Fades the reply in and, unless motion is reduced, slides it up from 10dp below.
private fun GraphicsLayerScope.applyReplyMotion(animatable: Animatable<Float, AnimationVector1D>, model: AppModel) {
    alpha = animatable.value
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

internal fun retryQuestion(session: FollowupSession, model: AppModel, canAsk: Boolean, record: CastRecord, services: AppServices, narration: ReplyNarration, feedbackPending: MutableState<Boolean>, soundOn: MutableState<Boolean>, awaitingReply: MutableState<Boolean>) {
    // Passes session.pendingQuestion as text, so ask checks and sends the pending question rather
    // than the draft.
    ask(model, canAsk, session, record, services, narration, feedbackPending, soundOn, awaitingReply, session.pendingQuestion)
}

private fun toggleAndClear(input: CloudVoiceInput, listening: MutableState<Boolean>) {
    listening.write(!listening.read())

    // Clearing the message removes it from the notice line, so narration's message can show again.
    input.message = ""
}

private fun SemanticsPropertyReceiver.applyDescription(text: String) { contentDescription = text }

/** 入场动画：entrance 在 320ms 内过渡到 1 */
internal suspend fun followupEntranceAnimation(entrance: Animatable<Float, AnimationVector1D>) {
    // Suspends until the animation finishes or the calling effect is cancelled. The
    // pending-question block calls it on an Animatable that starts at 0.
    entrance.animateTo(1f, animationSpec = tween(320))
}

/**
 * 键盘模式且正在输入时聚焦输入框
 */
internal fun followupRequestFocus(
    keyboard: Boolean,
    focus: FocusRequester,
    typing: MutableState<Boolean>,
) {
    // Unlike the editor's own focus effect, this waits no frame before requesting focus.
    if (keyboard && typing.value) {
        focus.requestFocus()
    }
}

/** 等待一帧后滚到底 */
internal suspend fun followupScrollToEnd(scroll: ScrollState) {
    // Waiting a frame lets maxValue include newly laid-out content. scrollTo then jumps without
    // animation, unlike the conversation's animated scroll.
    withFrameNanos { }
    scroll.scrollTo(scroll.maxValue)
}

/** 长按：replay = true */
internal fun followupTapHandler(replay: MutableState<Boolean>): PointerInputEventHandler = PointerInputEventHandler {
    // Only long presses are handled and taps do nothing here. The flag is set but never reset by
    // this handler.
    detectTapGestures(onLongPress = { replay.value = true })
}
