/*
 * Shows the reading for the model's current cast record and moves between it and the hexagram
 * card. ReadingScreen collects state from LocalModel and LocalServices, picks the content to show
 * from the saved reading, the session snapshot or the approved stream, and hands everything to
 * ReadingScreenContent. Inside, the header and silk strip come first, then the question focus
 * card, output, loading and failure blocks, follow-ups, footer and the fixed top bar. Navigation
 * to and from the card goes through openCard and backToCard, which wrap the route change in
 * ReadingCollapse.move. The scroll offset is stored when the screen is disposed and restored on
 * launch only when a saved reading exists.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getFlag
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.ui.LocalRouteOnTop
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import androidx.compose.runtime.MutableState
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.ReadingSession
import com.dorbevia.liuyao.model.RevealCitationSelection
import com.dorbevia.liuyao.model.Route
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusManager
import com.dorbevia.liuyao.model.openFailureChart
import com.dorbevia.liuyao.ui.common.CircleIconButton
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.horizontalOutset
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.semantics
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.softShadow
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.reveal.HexagramGlyph
import com.dorbevia.liuyao.ui.reveal.SILK_LABEL
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.size
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.ui.followup.VoiceGlyph
import com.dorbevia.liuyao.ui.followup.VoiceIcon
import com.dorbevia.liuyao.ui.followup.rememberReplyNarration
import com.dorbevia.liuyao.ui.followup.speechPermission
import kotlinx.serialization.json.JsonElement
import androidx.compose.foundation.layout.ColumnScope
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.ui.followup.ReplyNarration
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.WaitingInk
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.review.ReviewCard
import com.dorbevia.liuyao.ui.common.DailyQuotaNote

@Composable
fun ReadingScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val record = model.current
    // With no current record, only an empty PageFrame is drawn and the function returns early. No
    // back handler, effect or clarification sheet is registered in that state.
    if (record == null) {
        PageFrame {}
        return
    }
    val recordId = record.id
    // The session is remembered per record id. Recompositions reuse the same ReadingSession
    // object, while a switch to another record asks model.readingSession for that record's
    // session.
    val session = remember(recordId) { model.readingSession(record.id) }
    // Saved reading first, then the session's snapshot, then the approved one.
    val content = when {
        // Any saved reading wins, even while the session still holds a snapshot or approved
        // stream. For example, a record with a saved reading and a loading session still shows the
        // saved text.
        !record.reading.isNull() -> record.reading
        !session.snapshot.isNull() -> session.snapshot
        else -> session.approved
    }
    // Kept as a MutableState object rather than only a delegate, because the same state is passed
    // down as clarifyOpen. The clarify button sets it true there, and the delegated `choosing`
    // below reads that change.
    val choosingState = remember { mutableStateOf(false) }
    var choosing by choosingState
    // Plain remember, not saveable: it stops the sheet from auto-opening twice within this
    // composition, but it starts false again whenever the screen is composed anew.
    var prompted by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Fixed resting height of the top bar, in dp and in px.
    val collapseTarget = fixedTopBarHeight()
    // Pixel form of the bar height, passed to backToCard as topBarHeight and compared there with
    // the paper's bounds, which are in pixels.
    val collapseFrom = with(density) { collapseTarget.toPx() }
    val focusManager = LocalFocusManager.current
    // Saveable and keyed on the record id, so it survives configuration changes and resets for
    // another record. Only the sheet's onInput sets it true, and that permanently turns eligible
    // off for this record.
    var choiceMade by rememberSaveable(record.id) { mutableStateOf(false) }
    // Passed down as followupNeeded. QuestionFocusCard reads and writes it, and while it is true
    // and nothing has been attempted, the top bar title reads "解答前补问".
    val inputOpen = rememberSaveable(record.id) { mutableStateOf(false) }
    // Clarification is needed while no choice was made, no question is present
    // and the reading has not started.
    val eligible = !choiceMade &&
        !get(get(record.context, "question"), "present").getFlag() &&
        record.readingStatus == "none"
    // One anchor, built from the name in the script chosen by settings, is shared by the header
    // strip, openCard and backToCard, so the collapse animation and the strip refer to the same
    // pieces.
    val anchor = rememberSilkAnchor(true, record.name(model.settings.tradNames))
    val onTop = LocalRouteOnTop.current
    // Animate only without reduced motion and at a font scale of at most 1.
    val canAnimate = !model.reduceMotion && AppTheme.fontScale() <= 1f
    // Read here so that a non-null flight holds back the sheet's auto-open. Because `flight ==
    // null` is an effect key, the effect runs again once the flight ends.
    val flight = ReadingCollapse.flight
    RegisterSilkTarget(anchor)
    // Back is handled here only while this route is on top and the sheet is closed.
    val interactive = onTop && !choosing
    // Keyed on everything backToCard captures. When collapseFrom or canAnimate changes,
    // BackHandler receives a fresh lambda instead of one holding stale values.
    val onBack = remember(model, anchor, collapseFrom, canAnimate) {
        { backToCard(model, anchor, collapseFrom, canAnimate) }
    }
    // Disabled while the clarification sheet is open, so that back press is not consumed here and
    // stays available to other handlers.
    BackHandler(interactive, onBack)
    // Runs once per composition. The offset is restored only if it is positive and a saved reading
    // exists. For example, with readingOffset 0, or while only streamed content is present, the
    // page stays at the top.
    LaunchedEffect(Unit) {
        if (model.readingOffset > 0 && !record.reading.isNull()) {
            scroll.scrollTo(model.readingOffset)
        }
    }
    // Open the clarification sheet once, when this route is on top, no flight
    // is running and no reading exists or was attempted.
    LaunchedEffect(onTop, flight == null) {
        // All conditions must hold at the time the effect runs. Because `prompted` is set together
        // with `choosing`, later restarts caused by onTop or flight changes never reopen the sheet
        // on their own.
        if (onTop && flight == null && record.reading.isNull() && !session.attempted &&
            eligible && !prompted
        ) {
            choosing = true
            prompted = true
        }
    }
    // DisposableEffect(Unit) builds its result once, so the identity and scroll captured at first
    // composition are the ones used on dispose, even if sessionIdentity changes later.
    val identity = model.sessionIdentity
    DisposableEffect(Unit) {
        ReadingScreenOnDispose(model, scroll, identity)
    }

    // The backdrop layer is filled by captureBackdrop on the scrolling column and also handed to
    // FixedTopBar, so both work on the same layer.
    val backdrop = rememberGlassBackdrop()
    PageFrame(modifier = Modifier.testTag("page-reading")) {
        ReadingScreenContent(
            backdrop,
            scroll,
            collapseTarget,
            content,
            session,
            model,
            anchor,
            collapseFrom,
            canAnimate,
            record,
            eligible,
            onTop,
            inputOpen,
            services,
            focusManager,
            choosingState,
        )
    }
    // Drawn outside PageFrame and shown only while this route is on top. Dismissing just closes
    // the sheet; input also sets choiceMade, which turns eligible false and so removes the clarify
    // header text and button.
    ClarificationSheet(
        open = choosing && onTop,
        onDismiss = { choosing = false },
        onInput = {
            choosing = false
            choiceMade = true
        },
    )
}

// Helpers for the reading screen: flag state accessors and factories, the card-opening
// and card-returning actions, and the start of a session.
private fun newCardFlagState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Like newCardFlagState, this creates a flag that starts false and is not remembered, so a caller
 * must hold it in remember itself or it is rebuilt on each recomposition.
 */
private fun newSecondFlagState(): MutableState<Boolean> = mutableStateOf(false)

/**
 * Does nothing unless the route is on top, so taps while another route covers this one are
 * ignored. The citation selection is cleared before the move starts, and pushing Route.reveal is
 * the action handed to ReadingCollapse.move.
 */
private fun openCard(
    onTop: Boolean,
    model: AppModel,
    silk: SilkAnchor,
    canAnimate: Boolean
) {
    if (!onTop) return
    model.revealCitation = RevealCitationSelection()
    ReadingCollapse.move(silk, canAnimate) { model.push(Route.reveal) }
}

/**
 * Chooses between an animated return and a plain pop by looking at the route just below the top of
 * model.path.
 */
private fun backToCard(
    model: AppModel,
    silk: SilkAnchor,
    topBarHeight: Float,
    canAnimate: Boolean
) {
    // For example, a path of [home, reveal, reading] has reveal at index 1, which takes the
    // animated branch. A one-entry or empty path gives getOrNull a negative index and so null,
    // which falls to the plain pop.
    if (model.path.getOrNull(model.path.lastIndex - 1) == Route.reveal) {
        model.revealCitation = RevealCitationSelection()
        // The collapse animates only while the paper's bottom lies below the top bar, so part of
        // the paper is in view; otherwise the route pops without it.
        val inView = silk.paper.bounds.bottom > topBarHeight
        // The third argument is true only on this return move. For example, with the paper's
        // bottom at 40px and a 56px bar, inView is false and the pop happens without animation
        // even when canAnimate is true.
        ReadingCollapse.move(silk, canAnimate && inView, true) { model.pop() }
    } else if (!ReadingCollapse.active) {
        model.pop()
    }
}

private fun start(session: ReadingSession, model: AppModel, services: AppServices) {
    // The session is started for model.currentId and uses the readingClient from services, rather
    // than an id stored on the session.
    session.start(model, model.currentId, services.readingClient)
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Callback that runs the reading screen's start step for the given session.
 */
fun startAction(session: ReadingSession, model: AppModel, services: AppServices): () -> Unit =
    { start(session, model, services) }

/**
 * Callback that runs the reading screen's back-to-card step for the given anchor.
 */
fun backToCardAction(
    model: AppModel,
    anchor: SilkAnchor,
    topBarHeight: Float,
    canAnimate: Boolean
): () -> Unit = { backToCard(model, anchor, topBarHeight, canAnimate) }

/**
 * Callback that runs the reading screen's open-card step for the given anchor.
 */
fun openCardAction(
    isTop: Boolean,
    model: AppModel,
    anchor: SilkAnchor,
    canAnimate: Boolean
): () -> Unit = { openCard(isTop, model, anchor, canAnimate) }

/**
 * Remembers the reading page's scroll offset for this identity when the effect is disposed.
 */
class ReadingScreenOnDispose(private val model: AppModel, private val scroll: ScrollState, private val identity: String) :
    DisposableEffectResult {
    /**
     * Reads scroll.value at dispose time, so the latest offset is stored, under the identity
     * captured when the effect was created. The LaunchedEffect in ReadingScreen reads it back
     * through model.readingOffset.
     */
    override fun dispose() {
        model.rememberReadingOffset(scroll.value, identity)
    }
}

// Click and state callbacks used by the reading screen.

internal fun onOptionChanged(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

/**
 * Used by the retry button in the failure block. It starts the session the same way startAction
 * does for the question focus card.
 */
internal fun onStartClick(session: ReadingSession, model: AppModel, services: AppServices) {
    start(session, model, services)
}

internal fun onFailureChartClick(model: AppModel) {
    model.openFailureChart()
}

/**
 * Used by the "选择所问之事" button. dialogState is ReadingScreen's choosingState, so setting it reopens
 * the clarification sheet.
 */
internal fun onShowDialogClick(dialogState: MutableState<Boolean>) {
    dialogState.value = true
}

// Leaves the reading screen: drops focus, goes back to the first tab and clears the route path.
internal fun onHomeClick(focusManager: FocusManager, model: AppModel) {
    focusManager.clearFocus()
    model.selectTab(0)
    model.setPath(emptyList())
}

/**
 * Passed as a lambda to FixedTopBar, so the offset is read whenever the bar calls it, not only
 * when it is composed.
 */
internal fun scrollOffset(state: ScrollState): Int = state.value

internal fun onDialogDismiss(dialogState: MutableState<Boolean>) {
    dialogState.value = false
}

// Closes the dialog and raises the follow-up flag.
internal fun onDialogConfirm(dialogState: MutableState<Boolean>, nextState: MutableState<Boolean>) {
    dialogState.value = false
    nextState.value = true
}

/**
 * Pushes Route.share directly; unlike the card, no collapse animation is involved.
 */
@Composable
internal fun ShareButton(model: AppModel) {
    CircleIconButton(
        glyph = "share",
        label = "分享解读",
        tag = "reading-share",
        onClick = { model.push(Route.share) },
    )
}

/**
 * Shows a placeholder line instead of the category while clarification is still needed. It then
 * shows the question, a block of earlier answers when any exist, and the silk summary strip that
 * opens the card.
 */
@Composable
private fun ReadingHeader(
    record: CastRecord,
    needsClarify: Boolean,
    anchor: SilkAnchor,
    onOpenCard: () -> Unit,
) {
    val model = LocalModel.current
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Column(
            modifier = Modifier.padding(top = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (needsClarify) {
                GlyphText(
                    "心中默念 · 未写问题",
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.moon3,
                )
            } else {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GlyphText(
                        "所问",
                        face = Face.BodyStrong,
                        size = AppTheme.fs(12f),
                        color = AppColor.moon3,
                    )
                    // Appends the subcategory only when it is non-empty. For example, category
                    // "事业" with subcategory "求职" gives "事业 · 求职"; an empty subcategory leaves just
                    // "事业".
                    GlyphText(
                        record.category + (get(get(record.context, "question"), "subcategory").getText().takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty()),
                        face = Face.BodyStrong,
                        size = AppTheme.fs(12f),
                        color = AppColor.moon2,
                    )
                }
            }
            // An empty question shows a fixed placeholder; otherwise the text is wrapped in corner
            // brackets.
            GlyphText(
                if (record.questionText.isEmpty()) "心中默念的那一件事" else "「${record.questionText}」",
                face = Face.uiTitle,
                size = AppTheme.fs(20f),
                color = AppColor.moon,
                modifier = Modifier.testTag("reading-question"),
                letterSpacing = AppTheme.fs(1f),
                lineHeight = AppTheme.fs(30f),
            )
            val qSlot = get(record.context, "question")
            // The block appears if either answer exists, and each part below checks its own
            // answer. Because the test is isNotEmpty, whitespace-only text still counts as
            // present.
            if (record.clarification.isNotEmpty() || get(qSlot, "detailAnswer").getText().isNotEmpty()) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .drawBehind {
                                // Thin vertical rule along the left edge of the answers block
                                val strokeWidth = 1.dp.toPx()
                                drawLine(
                                    color = AppColor.rule(0.28f),
                                    start = Offset(strokeWidth / 2f, 0f),
                                    end = Offset(strokeWidth / 2f, size.height),
                                    strokeWidth = strokeWidth,
                                )
                            }
                            .padding(start = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (record.clarification.isNotEmpty()) {
                        // ifBlank turns an empty or whitespace-only prompt into null, which
                        // selects the generic label instead of "解卦人问 · …".
                        val clarifyPromptText = get(qSlot, "clarificationPrompt").getText().ifBlank { null }
                        GlyphText(
                            if (clarifyPromptText == null) "想问清的重点" else "解卦人问 · $clarifyPromptText",
                            face = Face.BodyStrong,
                            size = AppTheme.fs(12f),
                            color = AppColor.moon3,
                        )
                        GlyphText(
                            record.clarification,
                            face = Face.Body,
                            size = AppTheme.fs(13f),
                            color = AppColor.moon2,
                        )
                    }
                    if (get(qSlot, "detailAnswer").getText().isNotEmpty()) {
                        val detailPromptText = get(qSlot, "detailPrompt").getText().ifBlank { null }
                        GlyphText(
                            if (detailPromptText == null) "补充情况" else "解卦人问 · $detailPromptText",
                            face = Face.BodyStrong,
                            size = AppTheme.fs(12f),
                            color = AppColor.moon3,
                        )
                        GlyphText(
                            get(qSlot, "detailAnswer").getText(),
                            face = Face.Body,
                            size = AppTheme.fs(13f),
                            color = AppColor.moon2,
                        )
                    }
                }
            }
        }
        SilkSummary(
            record = record,
            anchor = anchor,
            modifier = Modifier.padding(top = 18.dp).horizontalOutset(4.dp),
            onOpenCard = onOpenCard,
        )
    }
}

// Thin vertical rule along the left edge of the reading header, drawn behind its content.
private fun DrawScope.drawHeaderRule() {
    drawRect(AppColor.rule(0.28f), size = Size(2.dp.toPx(), size.height))
}

@Composable
private fun SilkSummary(record: CastRecord, anchor: SilkAnchor, modifier: Modifier, onOpenCard: () -> Unit) {
    val model = LocalModel.current
    val tradNames = model.settings.tradNames
    // The engine's movingSummary is recomputed only when record.context changes. A change to
    // tradNames alone does not rebuild it, while the name and changedName below do follow the
    // setting.
    val summary = remember(record.context) {
        model.engine.required("engine/format", "movingSummary", listOf(record.context)).text
    }
    val name = record.name(tradNames)
    // The changed hexagram's name is looked up in the chosen script. When it comes back empty,
    // silkSummaryMeaning shows no arrow line.
    val changedName = record.context.get("hexagram").get("changed").get(if (tradNames) "nameTrad" else "nameSimp").text
    val fontScale = AppTheme.fontScale()
    // The tap label and the semantics description are built from the same name text, and the
    // semantics block sets contentDescription again after tap.
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp)
            .heightIn(min = 76.dp)
            .then(anchor.modifier())
            .softShadow(
                AppColor.shade(0.45f),
                (if (AppColor.isLight) 16 else 30).dp,
                (if (AppColor.isLight) 5 else 14).dp,
                RoundedCornerShape(8.dp),
            )
            .clip(RoundedCornerShape(8.dp))
            .background(Brush.verticalGradient(listOf(AppColor.silkHi, AppColor.silkLo)))
            .tap(true, "$name，回到卦象卡", onOpenCard)
            .semantics { silkSummaryDescription(record, tradNames, this) }
            .testTag("reading-strip"),
    ) {
        // An inner border is drawn 4dp inside the strip's edge, over the gradient.
        Box(Modifier.matchParentSize().padding(4.dp).border(1.dp, AppColor.cinnabar.copy(alpha = .6f), RoundedCornerShape(4.dp)))
        // Shared pieces, placed differently depending on the font scale.
        val glyph: @Composable () -> Unit = { silkSummaryName(fontScale, record, tradNames, anchor) }
        val title: @Composable () -> Unit = { silkSummaryMeaning(summary, changedName) }
        // Layout depends on font scale. At 1.15, for example, the strip stacks into a column with
        // the name row on top; at 1.0 or below, everything sits in one row.
        if (fontScale > 1f) {
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The name takes the remaining width, which keeps the glyph and arrow at the
                    // right end of the row.
                    Box(Modifier.weight(1f)) { glyph() }
                    HexagramGlyph(record.values, anchor.glyph.modifier(), 24.dp, 3.dp, 4.dp, 3.dp, AppColor.silkInk)
                    StrokeIcon("next", 14.dp, SILK_LABEL)
                }
                title()
                GlyphText("翻面看排盘", Face.BodyStrong, AppTheme.fs(12f), SILK_LABEL)
            }
        } else {
            Row(
                Modifier
                    .padding(horizontal = 16.dp, vertical = 12.dp)
                    .heightIn(min = 52.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                glyph()
                HexagramGlyph(record.values, anchor.glyph.modifier(), 24.dp, 3.dp, 4.dp, 3.dp, AppColor.silkInk)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    title()
                    GlyphText("翻面看排盘", Face.BodyStrong, AppTheme.fs(12f), SILK_LABEL)
                }
                StrokeIcon("next", 14.dp, SILK_LABEL)
            }
        }
    }
}

/**
 * This overwrites any contentDescription already on the receiver. It uses the same name, in the
 * same traditional or simplified form, that the summary displays.
 */
private fun silkSummaryDescription(record: CastRecord, tradNames: Boolean, semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription =
                "${record.name(tradNames)}，回到卦象卡"
}

@Composable
private fun silkSummaryName(
        fontScale: Float,
        record: CastRecord,
        tradNames: Boolean,
        anchor: SilkAnchor,
) {
        // Above the default font scale the name is one text; otherwise each glyph is tied to its own anchor piece.
        if (fontScale > 1f) {
                // At larger font scales the name is one text, so the per-character anchor pieces
                // get no modifier.
                GlyphText(record.name(tradNames), Face.HexName, AppTheme.fs(26f), AppColor.silkInk, letterSpacing = AppTheme.fs(3f))
        } else {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                        // i walks anchor.name in step with the characters. anchor.name therefore
                        // needs an entry for each character of the name, and the anchor is built
                        // from the same record.name(tradNames) at the top of ReadingScreen.
                        var i = 0
                        for (c in record.name(tradNames)) {
                                GlyphText(
                                        c.toString(),
                                        Face.HexName,
                                        AppTheme.fs(26f),
                                        AppColor.silkInk,
                                        modifier = anchor.name[i++].modifier(),
                                )
                        }
                }
        }
}

@Composable
private fun silkSummaryMeaning(meaning: String, resolved: String) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
                GlyphText(meaning, Face.BodyStrong, AppTheme.fs(12f), SILK_LABEL)
                // An empty resolved name leaves only the summary line.
                if (resolved.isNotEmpty()) GlyphText("→ $resolved", Face.HexName, AppTheme.fs(12f), SILK_LABEL)
        }
}

/**
 * Renders a reading JSON element as titled sections, optionally with a listen control and a
 * collapsible evidence card. The element may be the saved reading or a streamed one.
 */
@Composable private fun OutputView(record: CastRecord, element: JsonElement) {
    val model = LocalModel.current
    // Keyed on the record id, so narration state belongs to this record.
    val narration = rememberReplyNarration(record.id)
    val permission = speechPermission()
    Column {
        Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
            GlyphText("AI 生成 · 内容仅供参考", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3, Modifier.weight(1f).testTag("reading-ai-label"))
            // The listen control appears only for a saved reading and only when teen mode is off.
            // Streamed content cannot be narrated from here.
            if (!record.reading.isNull() && !model.settings.teenMode) {
                val label = if (narration.playing) "停止朗读" else "听解读"
                Box(
                    Modifier.heightIn(min = 44.dp)
                        .tap(label = label) { narrationClick(narration, permission, model, record) }
                        .testTag("reading-listen"),
                    contentAlignment = Alignment.Center
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (narration.playing) {
                            Box(Modifier.size(10.dp).background(AppColor.accentText, RoundedCornerShape(2.dp)))
                        } else {
                            VoiceGlyph(VoiceIcon.Speaker, AppColor.accentText, 16.dp, 1.6f)
                        }
                        GlyphText(label, Face.BodyStrong, AppTheme.fs(13f), AppColor.accentText)
                    }
                }
            }
        }
        // The first section actually shown sits closer to the label row
        var firstSection = true
        // Sections are shown in this fixed order whatever order they arrive in. Keys with no
        // matching section are skipped, and firstSection flips only after a section is actually
        // shown. For example, with only "action" and "watch", action gets 4dp of top padding and
        // watch gets 32dp.
        listOf("remind", "applied", "action", "watch").forEach { key ->
            val section = element["sections"].list.firstOrNull { it["key"].text == key } ?: return@forEach
            Column(Modifier.padding(top = if (firstSection) 4.dp else 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // getValue cannot miss because key comes from the fixed list above. The second
                    // argument is true while no saved reading exists.
                    ReadingSealMark(mapOf("remind" to "答", "applied" to "析", "action" to "行", "watch" to "察").getValue(key), record.reading.isNull())
                    GlyphText(sectionTitle(key, record.category), Face.BodyStrong, AppTheme.fs(19f), AppColor.moon, Modifier.weight(1f))
                }
                if (key == "remind" && narration.message.isNotEmpty()) {
                    GlyphText(narration.message, Face.Body, AppTheme.fs(13f), AppColor.moon2)
                }
                if (key == "remind") {
                    // The class under safety is used first; if it is empty, the top-level
                    // sensitiveClass is used.
                    val sensitiveClass = (element["safety"]["sensitiveClass"].text.ifEmpty { element["sensitiveClass"].text })
                    // The engine turns the class into guidance text; an empty result shows no
                    // guidance line.
                    val prefixGuidance = model.engine.required("engine/approvedstream", "prefixGuidance", listOf(sensitiveClass)).text
                    if (prefixGuidance.isNotEmpty()) {
                        GlyphText("$prefixGuidance · 以下解读仅供文化参考", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon2)
                    }
                }
                if (key == "action") {
                    Column(Modifier.fillMaxWidth().background(AppColor.ink2, RoundedCornerShape(12.dp)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        section["paragraphs"].list.forEach { CitedText(it, secondary = false) }
                        // The action plan card gets all action paragraphs joined with no
                        // separator, and their cited forms are shown above it.
                        ActionPlanCard(record.id, section["paragraphs"].list.joinToString("", transform = ::paragraphText))
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        section["paragraphs"].list.forEachIndexed { paragraphIndex, paragraph ->
                            CitedText(paragraph, secondary = false, lead = key == "remind" && paragraphIndex == 0)
                        }
                    }
                }
            }
            firstSection = false
        }
        // The evidence card appears only when there is at least one section, and its timing flag
        // is saveable and keyed on the record id.
        if (element["sections"].list.isNotEmpty()) {
            // State is keyed on the record id, so moving to another record starts again collapsed.
            val state = rememberSaveable(record.id) { newExpandedState() }
            ReadingTailCard(Modifier.padding(top = 32.dp).testTag("reading-evidence-card")) {
                ReadingTailCardContent(model, record, state, element)
            }
        }
    }
}

/**
 * Stops narration if it is playing. Otherwise playback is handed to the speechPermission callback
 * as a block, rather than being called directly.
 */
private fun narrationClick(narration: ReplyNarration, runAfterReadingModal: (() -> Unit) -> Unit, model: AppModel, record: CastRecord) {
    if (narration.playing) {
        narration.stop()
    } else {
        runAfterReadingModal { narrationPlay(model, record, narration) }
    }
}

private fun narrationPlay(model: AppModel, record: CastRecord, narration: ReplyNarration) {
    // The text always comes from the saved reading, not from the element being shown. The guidance
    // prefix here uses only safety.sensitiveClass.
    val prefix = listOf(model.engine.required("engine/approvedstream", "prefixGuidance", listOf(record.reading.get("safety").get("sensitiveClass").getText())).getText())
    val paragraphs = record.reading.get("sections").getList().flatMap { it.get("paragraphs").getList() }.map { it.get("text").getText() }
    // Blank parts are dropped before joining with blank lines. For example, an empty prefix with
    // paragraphs "A" and "B" plays "A\n\nB".
    narration.play((prefix + paragraphs).filter { it.isNotBlank() }.joinToString("\n\n"))
}

// Paragraph text for joining.
private fun paragraphText(paragraph: JsonElement): CharSequence = paragraph.get("text").getText()

private fun newExpandedState(): MutableState<Boolean> = mutableStateOf(false)

private fun timingExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setTimingExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

@Composable
private fun ColumnScope.ReadingTailCardContent(model: AppModel, record: CastRecord, timingOpen: MutableState<Boolean>, reading: JsonElement) {
    ReadingTailRow(
        title = "卦象依据",
        tag = "reading-evidence-toggle",
        state = if (model.readingEvidenceExpanded) "收起" else "展开",
        expanded = model.readingEvidenceExpanded
    ) { model.readingEvidenceExpanded = !model.readingEvidenceExpanded }
    ReadingTailReveal(expanded = model.readingEvidenceExpanded) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Only paragraphs with at least one ref are listed as evidence, each labelled with its
            // section's title.
            reading.get("sections").getList().forEach { section ->
                section.get("paragraphs").getList()
                    .filter { it.get("refs").getList().isNotEmpty() }
                    .forEach { paragraph ->
                        CitedText(
                            paragraph,
                            secondary = true,
                            label = sectionTitle(section.get("key").getText(), record.category)
                        )
                    }
            }
        }
    }
    // Timing is read from the saved reading, not from the reading parameter, so this row appears
    // only once a reading with yingqi has been saved.
    val yingqi = record.reading.get("yingqi")
    if (!yingqi.isNull()) {
        ReadingTailDivider()
        ReadingTailRow(
            title = "传统应期参考",
            tag = "reading-timing-toggle",
            state = if (timingExpanded(timingOpen)) "收起" else "展开",
            expanded = timingExpanded(timingOpen)
        ) { setTimingExpanded(timingOpen, !timingExpanded(timingOpen)) }
        ReadingTailReveal(expanded = timingExpanded(timingOpen)) {
            GlyphText(
                "传统应期 · ${yingqi.get("window").getText()}\n${yingqi.get("text").getText()}\n仅供理解传统推演，不代表事情发生的日期。",
                Face.BodyStrong,
                AppTheme.fs(12f),
                AppColor.moon2,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                lineHeight = AppTheme.fs(22.8f)
            )
        }
    }
}

/**
 * remind, action and watch have fixed titles. Any other key, such as "applied", is titled by
 * category, for example "感情" gives "怎么看这段关系", and an unknown category falls back to "这件事的关键".
 */
private fun sectionTitle(key: String, category: String): String =
    when (key) {
        "remind" -> "核心回答"
        "action" -> "你可以先做什么"
        "watch" -> "接下来留意什么"
        else -> when (category) {
            "生活" -> "先理清哪一点"
            "事业" -> "工作上的关键"
            "感情" -> "怎么看这段关系"
            "学业" -> "学习上的关键"
            "财运" -> "钱的事怎么理清"
            "抉择" -> "怎么衡量这个选择"
            "人际" -> "相处时的关键"
            "健康" -> "眼下该关注什么"
            else -> "这件事的关键"
        }
    }

// Content of the reading page inside its page frame: the header, the question card, the output,
// the loading and failure states, the follow-up section, the home link and the fixed top bar.
@Composable
internal fun BoxScope.ReadingScreenContent(
    contentLayer: GraphicsLayer?,
    scroll: ScrollState,
    topInset: Dp,
    reading: JsonElement,
    session: ReadingSession,
    model: AppModel,
    silkAnchor: SilkAnchor,
    topBarHeight: Float,
    canAnimate: Boolean,
    record: CastRecord,
    showClarify: Boolean,
    onTop: Boolean,
    followupNeeded: MutableState<Boolean>,
    services: AppServices,
    manager: FocusManager,
    clarifyOpen: MutableState<Boolean>,
) {
    // The top padding equals the fixed bar height, so the first content starts below the bar.
    // imePadding and navigationBarsPadding keep the end of the page clear of the keyboard and the
    // navigation bar.
    Column(
        Modifier
            .fillMaxSize()
            .captureBackdrop(contentLayer)
            .verticalScroll(scroll)
            .imePadding()
            .padding(start = 24.dp, top = topInset, end = 24.dp, bottom = 32.dp)
            .navigationBarsPadding()
            .testTag("reading-scroll"),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Keyed on every value the handler captures, so a change in onTop or canAnimate rebuilds it
        // instead of leaving a stale one.
        val onOpenCard = remember(onTop, model, silkAnchor, canAnimate) { openCardAction(onTop, model, silkAnchor, canAnimate) }
        ReadingHeader(record, showClarify, silkAnchor, onOpenCard)
        // The focus card and its start action are shown only when clarification is done, nothing
        // is displayed yet and no attempt has been made.
        if (!showClarify && reading.isNull && !session.attempted) {
            val focusAction = remember(session, model, services) { startAction(session, model, services) }
            QuestionFocusCard(record, readFlag(followupNeeded), { value: Boolean -> writeFlag(followupNeeded, value) }, focusAction)
        }
        // Shows whichever content ReadingScreen picked, so partly approved text can appear while
        // loading continues below it.
        if (!reading.isNull) {
            OutputView(record, reading)
        }
        if (session.loading) {
            Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                WaitingInk(onTop && AppLifecycle.foreground && !model.reduceMotion, 48.dp)
                // The progress line comes from the engine, using the session stage and the number
                // of approved sections received so far.
                GlyphText(model.engine.required("engine/approvedstream", "readingProgressText", listOf(session.stage, session.approved.get("sections").list.size)).text, Face.Title, AppTheme.fs(15f), AppColor.moon2, Modifier.testTag("reading-progress-stage"))
                GlyphText(
                    when {
                        !session.snapshot.isNull -> "上次已核对的片段会保留，新解读完成后更新"
                        session.approved.isNull -> "卦象已保存，每段核对完成就会显示"
                        else -> "已核对的内容可以先读，后文会接着显示"
                    },
                    Face.Body,
                    AppTheme.fs(12f),
                    AppColor.moon3,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The title puts the daily limit first, then the case with no content, then a partial
        // reading that did not finish.
        if (session.failed) {
            Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                GlyphText(
                    when {
                        session.dailyLimited -> "今日解读暂歇"
                        reading.isNull -> "解卦人暂时没接上"
                        else -> "后续解读暂未完成"
                    },
                    Face.Title,
                    AppTheme.fs(18f),
                    AppColor.moon,
                    letterSpacing = AppTheme.fs(2f),
                )
                GlyphText(session.failureMessage.ifEmpty { "卦已存入卦例，不会丢。网络不稳或服务繁忙时会这样，失败不扣次数，成功解读后计 1 次。" }, Face.Body, AppTheme.fs(13f), AppColor.moon2, lineHeight = AppTheme.fs(23f))
                // Retry restarts the same session. Only the label changes when the daily limit is
                // the cause.
                GoldButton(if (session.dailyLimited) "重新检查额度" else "再解一次", testTag = "reading-retry", reduceMotion = model.reduceMotion) { onStartClick(session, model, services) }
                Box(Modifier.heightIn(min = 44.dp).tap(label = "先看排盘") { onFailureChartClick(model) }.testTag("reading-chart"), contentAlignment = Alignment.Center) { GlyphText("先看排盘", Face.Title, AppTheme.fs(15f), AppColor.gold) }
            }
        }
        // Reopens the clarification sheet for as long as no choice has been made for this record.
        if (showClarify) {
            GoldButton("选择所问之事", testTag = "reading-clarify", reduceMotion = model.reduceMotion) { onShowDialogClick(clarifyOpen) }
        }
        // record.reading is the saved reading, unlike reading, which may still be arriving.
        // Follow-ups and review wait for the saved one.
        if (!record.reading.isNull) {
            ReadingFollowupSection(record, Modifier.padding(top = 8.dp))
            ReviewCard(record.id, Modifier.padding(top = 8.dp))
        }
        GlyphText(
            text = when {
                // The footer shows three states: saved reading, content not yet saved, or no
                // content at all.
                !record.reading.isNull -> "由 AI 生成 · 内容仅供参考\n已存入卦例 · 同一问题今日不再起卦"
                !reading.isNull -> "由 AI 生成 · 内容仅供参考\n卦象已保存 · 完整解读尚未保存"
                else -> "卦象已保存 · 同一问题今日不再起卦"
            },
            face = Face.BodyStrong,
            size = AppTheme.fs(11f),
            color = AppColor.moon3,
            Modifier.fillMaxWidth(),
            lineHeight = AppTheme.fs(20.9f),
            textAlign = TextAlign.Center,
        )
        // The home link appears only when loading has stopped, the status is "done" and a saved
        // reading exists.
        if (!session.loading && record.readingStatus == "done" && !record.reading.isNull) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .tap(label = "回到首页") { onHomeClick(manager, model) }
                    .testTag("reading-home"),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f).height(0.5.dp).background(AppColor.gold.copy(alpha = 0.2f)))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box {
                        StrokeIcon("taiji", 18.dp)
                        StrokeIcon("taijiEyes", 18.dp, filled = true)
                    }
                    GlyphText("回到首页", Face.BodyStrong, AppTheme.fs(15f), AppColor.gold, letterSpacing = AppTheme.fs(2f))
                }
                Box(Modifier.weight(1f).height(0.5.dp).background(AppColor.gold.copy(alpha = 0.2f)))
            }
        }
    }
    // Before any content or attempt, the title reflects whether the question focus card is asking
    // a follow-up; afterwards it is always "解卦".
    val title = if (reading.isNull && !session.attempted) {
        if (readFlag(followupNeeded)) "解答前补问" else "心意澄清"
    } else {
        "解卦"
    }
    // Unlike the header action, this one depends on topBarHeight rather than onTop.
    val handleTopBack = remember(model, silkAnchor, topBarHeight, canAnimate) { backToCardAction(model, silkAnchor, topBarHeight, canAnimate) }
    // The top bar's back uses the animated return to the card, and the bar reads the scroll offset
    // through the lambda.
    FixedTopBar(
        title,
        handleTopBack,
        "reading-back",
        contentLayer,
        { scrollOffset(scroll) },
        backLabel = "返回卦卡",
    ) {
        ShareButton(model)
    }
}

/**
 * Offers follow-up questions on a saved reading and lists the count used against the limit of
 * three. Once the limit is reached, it offers to review the follow-ups instead.
 */
@Composable
private fun ReadingFollowupSection(
    record: CastRecord,
    modifier: Modifier,
) {
    val model: AppModel = LocalModel.current
    // A reading allows at most three follow-up questions.
    val followupUsed = record.followups.size >= 3
    Column(modifier.fillMaxWidth().testTag("reading-followup-section")) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start, modifier = Modifier.padding(bottom = 14.dp)) {
            GlyphText("就这一卦，再问一句", Face.BodyStrong, AppTheme.fs(18f), AppColor.moon, Modifier.weight(1f))
            // Until the store is ready, the counter reads "正在读取" and the follow-up button is
            // inactive.
            GlyphText(if (model.storeReady) "已问 ${record.followups.size}/3" else "正在读取", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
        }
        if (!followupUsed) {
            // Both branches open the same follow-up route with false; only the label and the quota
            // note differ.
            GoldButton("继续语音追问", active = model.storeReady, testTag = "reading-followup", reduceMotion = model.reduceMotion, onClick = { model.openReadingFollowup(false) })
            DailyQuotaNote()
        } else {
            GlyphText("三轮追问已完成，内容会保留在这件事里", Face.Body, AppTheme.fs(14f), AppColor.moon2)
            Box(
                Modifier.heightIn(min = 44.dp).tap(label = "回看已有追问", onClick = { model.openReadingFollowup(false) }).testTag("reading-view-followups"),
                contentAlignment = Alignment.CenterStart,
            ) {
                GlyphText("回看已有追问", Face.BodyStrong, AppTheme.fs(13f), AppColor.accentText)
            }
        }
    }
}
