package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.CircleIconButton
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.common.topSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FollowupScreen(
    model: AppModel,
    record: CastRecord,
    session: FollowupSession,
    services: AppServices? = null,
) {
    var speakerOn by remember { mutableStateOf(false) }
    var streamingReply by remember { mutableStateOf("") }
    val decoder = remember { StreamingReplyDecoder { streamingReply = it } }
    val narration = remember { ReplyNarration() }
    val scope = rememberCoroutineScope()
    // With services present the reply is streamed through the decoder; without them the question
    // is sent with no chunk callback, so no streaming text and no narration flush happen.
    suspend fun inputSend(q: String) {
        if (services == null) {
            model.sendFollowup(record, q)
            return
        }
        // Reset the decoder and blank the streamed text before sending, so chunks left from the
        // previous reply never show at the start of the new one.
        decoder.reset()
        // The state write is made on the main dispatcher. It finishes before sendFollowup starts,
        // so the blanking cannot overwrite chunks of the new reply.
        withContext(Dispatchers.Main) { streamingReply = "" }
        model.sendFollowup(record, q) { decoder.accept(it) }
        // Runs only after sendFollowup returns, so whatever narration has buffered from the last
        // chunks is still spoken.
        narration.flushRemaining()
    }
    val input = remember { CloudVoiceInput() }
    val voiceEnabled = services != null
    val voiceState = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()

    val list = session.turns
    var narrationState by remember { mutableStateOf<ReplyNarration.State?>(null) }
    // The second line below copies the current state, because a state change before the callback
    // was attached would be lost. On dispose the callback is cleared before release, so state
    // changes fired during release never reach this composable.
    DisposableEffect(narration) {
        narration.onStateChange = { narrationState = it }
        narrationState = narration.state
        onDispose {
            narration.onStateChange = null
            narration.release()
        }
    }
    // Streamed text is used only while a reply is in progress and some text has arrived. Otherwise
    // the last non-question turn is used, or the empty string when there is none.
    val reply = if (session.busy && streamingReply.isNotEmpty())
        streamingReply
    else list.lastOrNull { !it.question }?.reply.orEmpty()
    // True once any turn exists or a reply is pending. It switches the page from the intro view to
    // the conversation view.
    val replyActive = session.busy || list.isNotEmpty()
    var isKeyboardMode by remember { mutableStateOf(false) }
    // Re-runs whenever the reply, speaker or busy flag changes. While busy the second argument is
    // true even with the speaker off.
    LaunchedEffect(reply, speakerOn, narration, session.busy) {
        narration.submit(reply, speakerOn || session.busy)
    }
    // Leaving the conversation view always drops back to hold-to-talk input.
    LaunchedEffect(replyActive) {
        if (!replyActive) isKeyboardMode = false
    }
    // Closes only when both the active question and the draft are blank, so typed text is never
    // discarded.
    val backToInterpretation = remember(model) {
        {
            if (model.activeFollowupQ.isBlank() && model.followupDraft.isBlank()) model.closeFollowup()
        }
    }
    // After one frame the close still checks the active question and draft as they stand at that
    // moment. It does nothing if either is still non-blank.
    LaunchedEffect(replyActive, model.activeFollowupQ) {
        if (!replyActive && model.activeFollowupQ.isNotEmpty()) {
            awaitFrame()
            backToInterpretation()
        }
    }
    PageFrame {
        Column(Modifier
            .fillMaxSize()
            .drawBehind {
                // Star centres are fractions of the canvas. On a 400 x 800 canvas this one sits at
                // (304, 112) and the other at (72, 656).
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
            Row(Modifier
                .fillMaxWidth()
                .height(44.dp)
                .padding(horizontal = AppSpace.pageGutter - AppDecor.iconShift(44.dp, 18.dp)),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically) {
                CircleIconButton("back", "返回解读", Modifier.offset(x = (AppDecor.iconAlign * -3.7f).dp), "followup-back", AppColor.goldHairline) {
                    model.closeFollowup()
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.CenterHorizontally) {
                    GlyphText("\u89E3\u5366\u4EBA", Face.uiTitle, AppTheme.fs(15f), AppColor.gold,
                        letterSpacing = AppTheme.fs(AppDecor.track(4f)))
                    // clearAndSetSemantics replaces the children's semantics with this one
                    // description. The children are the record name and the count text.
                    Row(
                        Modifier
                            .clearAndSetSemantics {
                                contentDescription = "\u5BF9\u8BDD\u8FDB\u5EAF\uFF0C" + when {
                                    session.busy -> "\u6B63\u5728\u56DE\u590D"
                                    // list.size counts every turn, both questions and replies.
                                    // With one turn the remaining count is 3 - 1 = 2.
                                    list.size >= 3 -> "\u5DF2\u5B8C\u6210 3 \u4E2A\u5B9C\u95EE\u4E4B\u95EE"
                                    else -> "\u8FD8\u80FD\u8FDE\u95EE ${3 - list.size} \u4E2A\u5B9C\u95EE\u4E4B\u95EE"
                                }
                            }
                            .testTag("followup-count"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        GlyphText(record.name(model.settings.tradNames), Face.HexName, AppTheme.fs(12f), AppColor.moon3)
                        // The visible count uses the same list.size against the same limit of 3 as
                        // the description above.
                        GlyphText(" · ${if (session.busy) "正在回复…" else "已问 ${list.size}/3"}", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
                    }
                }
                val speakerDesc =
                    if (speakerOn) "\u5173\u95ED\u56DE\u590D\u64AD\u62A5" else "\u5F00\u542F\u56DE\u590D\u64AD\u62A5"
                // The speaker cannot be toggled in teen mode or before the conversation view is
                // shown.
                val speakerReady = !model.settings.teenMode && replyActive
                Box(
                    Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .border(1.dp, AppColor.goldHairline, CircleShape)
                        .tap(speakerReady, speakerDesc) {
                            // Turning the speaker on submits the reply at once. If the reply is
                            // blank it uses the last reply turn instead. The effect above also
                            // re-runs on the speakerOn change.
                            val nextSpeaker = !speakerOn
                            speakerOn = nextSpeaker
                            if (nextSpeaker && services != null) {
                                val narrationReply = if (reply.isBlank()) list.lastOrNull { !it.question }?.reply.orEmpty() else reply
                                if (narrationReply.isNotBlank()) {
                                    narration.submit(narrationReply, true)
                                }
                                // While busy with no text yet, an empty submit still reaches
                                // narration with the flag set.
                                if (narrationReply.isBlank() && session.busy) {
                                    narration.submit("", true)
                                }
                            }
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
            Box(Modifier
                .weight(1f)
                .fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // The two AnimatedVisibility blocks use opposite conditions, so only one is shown
                // once a transition ends.
                AnimatedVisibility(visible = !replyActive,
                    enter = fadeIn(animationSpec = tween(180)) + slideInVertically(animationSpec = tween(180)) {
                        // Slides in from half its own height; the offset is 0 under reduced
                        // motion.
                        if (model.reduceMotion) 0 else it / 2
                    },
                    exit = fadeOut(animationSpec = tween(180))) {
                    LivingAiTrial(input, voiceState)
                }
                AnimatedVisibility(visible = replyActive,
                    enter = fadeIn(animationSpec = tween(180)),
                    exit = fadeOut(animationSpec = tween(180))) {
                    Column(Modifier.fillMaxSize()) {
                        Column(Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .verticalScroll(scrollState),
                            verticalArrangement = Arrangement.spacedBy(14.dp)) {
                            // History is hidden while a reply is pending. The busy card below
                            // shows the streamed text instead.
                            if (list.isNotEmpty() && !session.busy) {
                                GlassCard(Modifier
                                    .fillMaxWidth()
                                    .testTag("followup-history"),
                                    padding = 16.dp,
                                    corner = 24.dp,
                                    overlayAlpha = 0.082f) {
                                    Column(verticalArrangement = Arrangement.spacedBy(10.dp),
                                        horizontalAlignment = Alignment.CenterHorizontally) {
                                        GlyphText("本次追问", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3,
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clearAndSetSemantics {
                                                    heading()
                                                    // The polite live region announces the heading
                                                    // without interrupting ongoing speech.
                                                    liveRegion = LiveRegionMode.Polite
                                                }
                                                .testTag("followup-history-heading"),
                                            letterSpacing = AppTheme.fs(AppDecor.track(1.4f)),
                                            textAlign = TextAlign.Center)
                                        list.forEachIndexed { index, turn ->
                                            if (turn.question) {
                                                GlyphText(
                                                    turn.text,
                                                    Face.BodyStrong,
                                                    AppTheme.fs(13f),
                                                    AppColor.moon,
                                                    modifier = Modifier.semantics(mergeDescendants = true) {
                                                        // The number is the position in the whole turn list.
                                                        // With turns question, reply, question, the second
                                                        // question reads as 3.
                                                        contentDescription = "问题 ${index + 1}：${turn.text}"
                                                    },
                                                    textAlign = TextAlign.Center
                                                )
                                            } else {
                                                Column(
                                                    Modifier.semantics(mergeDescendants = true) {
                                                        contentDescription = "解卦人回复：${turn.text}"
                                                    },
                                                    verticalArrangement = Arrangement.spacedBy(7.dp)
                                                ) {
                                                    GlyphText("解卦人", Face.BodyStrong, AppTheme.fs(11f), AppColor.gold,
                                                        letterSpacing = AppTheme.fs(AppDecor.track(1.4f)),
                                                        textAlign = TextAlign.Center)
                                                    GlyphText(turn.text, Face.Body, AppTheme.fs(15f), AppColor.moon,
                                                        lineHeight = 26.sp,
                                                        textAlign = TextAlign.Center)
                                                }
                                            }
                                            // Dividers go between entries only, never after the
                                            // last one.
                                            if (index < list.lastIndex) {
                                                HorizontalDivider(Modifier
                                                    .fillMaxWidth()
                                                    .padding(vertical = 4.dp),
                                                    thickness = DividerDefaults.Thickness,
                                                    color = AppColor.goldHairline)
                                            }
                                        }
                                    }
                                }
                            }
                            // A blank reply shows the placeholder in the dimmer colour until the
                            // first chunk arrives.
                            if (session.busy) GlassCard(padding = 18.dp, overlayAlpha = 0.082f) {
                                Column(verticalArrangement = Arrangement.spacedBy(10.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally) {
                                    VoiceGlyph(VoiceIcon.Spark, AppColor.glyph, 18.dp)
                                    GlyphText(
                                        if (reply.isBlank()) "正在回复…" else reply,
                                        Face.Body,
                                        AppTheme.fs(15f),
                                        if (reply.isBlank()) AppColor.moon3 else AppColor.moon,
                                        Modifier.fillMaxWidth(),
                                        lineHeight = 26.sp,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                            // Only a non-empty error is shown. The assertive live region
                            // interrupts other speech to announce it.
                            session.error.takeIf { it.isNotEmpty() }?.let {
                                GlyphText(
                                    it,
                                    Face.Body,
                                    AppTheme.fs(12f),
                                    AppColor.zhu2,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .semantics(mergeDescendants = true) {
                                            liveRegion = LiveRegionMode.Assertive
                                        }
                                        .testTag("followup-error"),
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
            // The teen-mode notice takes precedence. Otherwise the input message is shown, and the
            // narration message only when that is empty.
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
            // After 3 turns the input row is replaced by a single button back to the
            // interpretation.
            val followUpEnabled = list.size < 3
            if (!followUpEnabled) Box(Modifier
                .fillMaxWidth()
                .padding(horizontal = 56.dp), contentAlignment = Alignment.TopStart) {
                GoldButton("回看本次解读",
                    testTag = "followup-completed-back",
                    reduceMotion = model.reduceMotion) {
                    model.closeFollowup()
                }
            }
            else {
                // The typed question is capped at 120 characters
                if (isKeyboardMode && model.followupDraft.trim().length > 120) {
                    // Counts trimmed characters, so leading and trailing spaces are not charged. A
                    // trimmed draft of 125 characters shows 5.
                    GlyphText("已超过 ${model.followupDraft.trim().length - 120} 字，删减后即可发送。",
                        Face.Body,
                        AppTheme.fs(13f),
                        AppColor.moon2)
                }
                Row(Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    val modeDesc = if (isKeyboardMode) "切换到按住说话" else "键盘输入"
                    Box(Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(AppColor.ink2)
                        .border(1.dp, AppColor.edge(0.24f), CircleShape)
                        .tap(voiceEnabled && replyActive, modeDesc) { isKeyboardMode = !isKeyboardMode }
                        .semantics {
                            contentDescription = modeDesc
                        }
                        .testTag("followup-mode"),
                        contentAlignment = Alignment.Center) {
                        // A duration of 0 under reduced motion swaps the icon instantly.
                        Crossfade(targetState = isKeyboardMode, animationSpec = tween(if (model.reduceMotion) 0 else 280), label = "input-icon") { keyboard ->
                            Icon(if (keyboard) Icon.Microphone else Icon.Keyboard, if (keyboard) "按住说话" else "键盘输入", 20.dp, tint = AppColor.glyph)
                        }
                    }
                    AnimatedContent(targetState = isKeyboardMode,
                        modifier = Modifier.weight(1f),
                        transitionSpec = {
                            if (model.reduceMotion) fadeIn(tween(0)) togetherWith fadeOut(tween(0))
                            else (fadeIn(tween(180)) + scaleIn(initialScale = .96f)) togetherWith (fadeOut(tween(120)) + scaleOut(targetScale = 1.04f))
                        },
                        label = "composer") { keyboard ->
                        if (!keyboard) HoldToTalkButton(input, voiceEnabled && replyActive) {
                            // The send runs in the composition's scope, so it is cancelled if this
                            // screen leaves composition.
                            scope.launch { inputSend(it) }
                        } else {
                            // Keyed on session.question, so a new question resets the draft.
                            // rememberSaveable keeps it across configuration changes.
                            var draft by rememberSaveable(session.question) { mutableStateOf(session.question) }
                            // Mirrors the draft into the model, which backToInterpretation and the
                            // retry prompt read.
                            LaunchedEffect(draft) { model.followupDraft = draft }
                            // Editing is disabled while a reply is pending and before the
                            // conversation view is shown.
                            FollowupComposer(model, draft, { draft = it }, !session.busy && replyActive)
                        }
                    }
                    // The retry link shows only in voice mode after an error with a non-blank
                    // draft. Tapping it switches to the keyboard with that draft.
                    if (!isKeyboardMode && session.error.isNotEmpty() &&
                        model.followupDraft.isNotBlank()
                    ) {
                        Box(
                            Modifier
                                .heightIn(min = 44.dp)
                                .tap(
                                    true,
                                    "\u7F16\u8F91\u540E\u91CD\u8BD5"
                                ) {
                                    isKeyboardMode = true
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
            GlyphText(
                "由 AI 生成",
                Face.BodyStrong,
                AppTheme.fs(11f),
                AppColor.moon3,
                Modifier.padding(top = 8.dp, bottom = 6.dp).testTag("followup-notice")
            )
        }
    }
}
