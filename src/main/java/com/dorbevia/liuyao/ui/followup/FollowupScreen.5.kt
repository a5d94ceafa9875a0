package com.dorbevia.liuyao.ui.followup

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.FollowupRecord
import com.dorbevia.liuyao.model.FollowupSession
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.WaitingInk
import com.dorbevia.liuyao.ui.common.tap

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
    dockBottomInset: MutableState<Int>,
    dockTopInset: MutableState<Int>,
    caret: String,
    activeFill: String?,
    onNarrate: (String) -> Unit,
    pending: Boolean,
    inputFocused: MutableState<Boolean>,
) {
    val expanded = draftExpanded.value
    // Bottom padding as a fraction of the viewport height: 0.34 leaves room for the collapsed
    // dock, 0.10 for the expanded draft. With an 800dp viewport that is 272dp versus 80dp. Reduced
    // motion makes the change instant.
    val expandedInset by animateFloatAsState(
        targetValue = if (expanded) 0.10f else 0.34f,
        animationSpec = tween(if (model.reduceMotion) 0 else 280),
        label = "conversation-inset",
    )

    // The minimum height equal to the viewport, together with bottom-aligned spacing, keeps a
    // short conversation pinned above the dock instead of at the top.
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
        // The opening prompt appears only before the first round and while nothing is pending.
        if (history.isEmpty() && session.pendingQuestion.isBlank()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ResponseText(caret)
                // The suggested question comes from the original reading.
                val suggestion = record.reading.get("followups").list.firstOrNull()?.text.orEmpty()
                // The suggestion is hidden whenever the user already has draft text, an active
                // fill or an open draft, so it never overwrites their input.
                if (activeFill == null && suggestion.isNotEmpty() && !expanded && model.followupDraft.isBlank()) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp)
                            .tap(label = suggestion) {
                                // Copying the suggestion into the draft and expanding it lets the
                                // user edit before sending.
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
        history.forEachIndexed { index, item ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .testTag("followup-history-$index"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                RoundQuestion(index, item.question, false)
                val fullReply = spoken(item.answer)
                // Keyed by record id, so the expanded state follows the record, not its position
                // in the list.
                var replyExpanded by remember(item.id) { mutableStateOf(false) }
                ResponseText(
                    fullReply,
                    item.id == history.last().id && session.pendingQuestion.isBlank(),
                    Modifier
                        .padding(start = (22f * AppTheme.fontScale().coerceAtLeast(1f) + 10f).dp)
                        .pointerInput(item.id) { detectTapGestures { replyExpanded = !replyExpanded } }
                        .semantics {
                            // Accessibility services get a direct narrate action here, while a
                            // pointer tap only toggles the extra control below.
                            onClick(label = "听这条回复") {
                                onNarrate(fullReply)
                                true
                            }
                        },
                )
                if (replyExpanded) {
                    Box(
                        Modifier
                            .heightIn(min = 44.dp)
                            .tap(label = "听这条回复") {
                                replyExpanded = false
                                onNarrate(fullReply)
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
            // Keying on the round count and question text discards the old Animatable, so the
            // fade-in replays from zero for each new pending question rather than staying at full
            // opacity.
            key(history.size, session.pendingQuestion) {
                val opacity = remember { Animatable(0f) }
                // With reduced motion, alpha is forced to 1 below, so this animation has no
                // visible effect.
                LaunchedEffect(Unit) { opacity.animateTo(1f) }
                Column(
                    Modifier.graphicsLayer { alpha = if (model.reduceMotion) 1f else opacity.value },
                    verticalArrangement = Arrangement.Top,
                ) {
                    RoundQuestion(history.size, session.pendingQuestion, true)
                    // The waiting indicator shows only while a request is running and no answer
                    // has arrived yet.
                    if (session.busy && session.approved.isNull) {
                        Row(
                            Modifier.padding(start = (22f * AppTheme.fontScale().coerceAtLeast(1f) + 2f).dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            WaitingInk(pending && !model.reduceMotion, 30.dp)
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
        if (session.error.isNotEmpty()) {
            GlyphText(
                session.error,
                Face.Body,
                AppTheme.fs(14f),
                AppColor.cinnabarHi,
                Modifier.testTag("followup-error"),
            )
            // Retry is offered only when a question is still pending, the draft is closed and no
            // retry delay is in force.
            if (!expanded && session.pendingQuestion.isNotEmpty() && session.retryAfterMs == 0L) {
                Box(
                    Modifier
                        .heightIn(min = 44.dp)
                        .tap(canSend, "重新发送") {
                            retryFollowup(
                                session,
                                model,
                                canSend,
                                record,
                                services,
                                replyNarration,
                                dockBottomInset,
                                inputFocused,
                                dockTopInset,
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
        // Runs after any new question, answer, error or round, and when the draft opens or closes,
        // because the bottom padding changes the scroll range.
        scroll.animateScrollTo(scroll.maxValue)
    }
}
