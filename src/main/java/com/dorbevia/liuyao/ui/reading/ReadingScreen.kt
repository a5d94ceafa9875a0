package com.dorbevia.liuyao.ui.reading

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.CubicBezierEasing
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

private val INK = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)

@Composable
fun ReadingScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val record = model.current
    if (record == null) {
        PageFrame {}
        return
    }
    val recordId = record.id
    // One session per record id, kept across recompositions.
    val session = remember(recordId) { model.readingSession(record.id) }
    // Saved reading first, then the session's snapshot, then the approved one.
    val content = when {
        !record.reading.isNull() -> record.reading
        !session.snapshot.isNull() -> session.snapshot
        else -> session.approved
    }
    var choosing by remember { mutableStateOf(false) }
    // Not saved; after recreation choiceMade still keeps eligible false once a choice was made.
    var prompted by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    val density = LocalDensity.current
    // Fixed resting height of the top bar, in dp and in px.
    val collapseTarget = fixedTopBarHeight()
    val collapseFrom = with(density) { collapseTarget.toPx() }
    val focusManager = LocalFocusManager.current
    // Saveable and keyed on the record id, so a choice survives recreation but resets for another
    // record.
    var choiceMade by rememberSaveable(record.id) { mutableStateOf(false) }
    var inputOpen by rememberSaveable(record.id) { mutableStateOf(false) }
    // Clarification is needed while no choice was made, no question is present
    // and the reading has not started.
    val eligible = !choiceMade &&
        !get(get(record.context, "question"), "present").getFlag() &&
        record.readingStatus == "none"
    val anchor = rememberSilkAnchor(true, record.name(model.settings.tradNames))
    val volume = LocalRouteOnTop.current
    // Animate only without reduced motion and at a font scale of at most 1.
    val largeText = !model.reduceMotion && AppTheme.fontScale() <= 1f
    val flight = ReadingCollapse.flight
    RegisterSilkTarget(anchor)
    // Back is handled here only while this route is on top and the sheet is closed.
    val interactive = volume && !choosing
    // Rebuilt whenever a captured value changes, so back never acts on stale values.
    val onBack = remember(model, anchor, collapseFrom, largeText) {
        { onBackPressed(model, anchor, collapseFrom, largeText) }
    }
    BackHandler(interactive, onBack)
    LaunchedEffect(Unit) {
        // Restores the offset only when a saved reading is shown; zero means no scroll.
        if (model.readingOffset > 0 && !record.reading.isNull()) {
            scroll.scrollTo(model.readingOffset)
        }
    }
    // Open the clarification sheet once, when this route is on top, no flight
    // is running and no reading exists or was attempted.
    LaunchedEffect(volume, flight == null) {
        if (volume && flight == null && record.reading.isNull() && !session.attempted &&
            eligible && !prompted
        ) {
            choosing = true
            prompted = true
        }
    }
    // Captured on first composition, so the offset is saved under the identity from when the
    // screen was entered, even if it changes before disposal.
    val identity = model.sessionIdentity
    DisposableEffect(Unit) {
        onDispose { model.saveReadingOffset(identity, scroll.value) }
    }

    val backdrop = rememberGlassBackdrop()
    PageFrame(modifier = Modifier.testTag("page-reading")) {
        ReadingContent(
            backdrop,
            scroll,
            collapseTarget,
            content,
            session,
            model,
            anchor,
            collapseFrom,
            largeText,
            record,
            eligible,
            volume,
            inputOpen,
            { inputOpen = it },
            services,
            focusManager,
            { choosing = it },
        )
    }
    ClarificationSheet(
        open = choosing && volume,
        onDismiss = { choosing = false },
        onInput = {
            choosing = false
            choiceMade = true
        },
    )
}
