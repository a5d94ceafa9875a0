/*
 * Shows content in a bottom sheet that slides up over a dimmed scrim and can be dismissed by the
 * scrim, the back key or a drag on its grip. SheetHost either draws the sheet in place or, when a
 * LocalSheetOverlay host is provided, adds one stable entry to that host's sheets list and removes
 * it on dispose. SheetSurface owns the open and close animation and stays composed until the close
 * finishes, and only then calls onClosed. AppDialogHost turns the model's current Panel into sheet
 * content. It keeps the last panel until onClosed, then calls model.panelClosed().
 */
package com.dorbevia.liuyao.ui.common

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentCompositionLocalContext
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.Panel
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppDialogStyle
import com.dorbevia.liuyao.theme.AppLineHeight
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppRadius
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.LocalRouteOnTop

/** Overlay host that sheets register with; when absent, sheets render in place. */
val LocalSheetOverlay = staticCompositionLocalOf<SheetOverlayHost?> { null }

/** Bottom sheet with a dimmed scrim, a draggable grip and an optional footer. */
@Composable
fun SheetHost(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    onClosed: () -> Unit = {},
    locked: Boolean = false,
    tag: String = "sheet-panel",
    maxRatio: Float = AppDialogStyle.contentMaxRatio,
    scrollContent: Boolean = true,
    fixedHeight: Boolean = false,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The sheet only counts as shown while its route is on top.
    val onTop = if (visible) LocalRouteOnTop.current else false
    // With no overlay host in scope, the surface is composed right here and nothing is registered.
    val overlay = LocalSheetOverlay.current
    if (overlay == null) {
        SheetSurface(onTop, onDismissRequest, onClosed, locked, tag, maxRatio, scrollContent, fixedHeight, footer, content)
        return
    }
    // Hand the surface to the overlay host, keeping this call site's composition locals.
    val locals = rememberUpdatedState(currentCompositionLocalContext)
    // This lambda is rebuilt on every recomposition with the latest arguments.
    // rememberUpdatedState below lets the stable entry always call the newest one.
    val surfaceContent: @Composable () -> Unit = {
        SheetSurface(onTop, onDismissRequest, onClosed, locked, tag, maxRatio, scrollContent, fixedHeight, footer, content)
    }
    val surface = rememberUpdatedState(surfaceContent)
    // The entry is remembered once, so its identity never changes. The DisposableEffect therefore
    // does not remove and re-add it on each recomposition.
    val entry = remember<@Composable () -> Unit> {
        { CompositionLocalProvider(locals.value) { surface.value() } }
    }
    // Keyed on the overlay, so if the host instance changes the entry is removed from the old
    // sheets list and added to the new one.
    DisposableEffect(overlay, entry) {
        overlay.sheets.add(entry)
        onDispose { overlay.sheets.remove(entry) }
    }
}

/**
 * Owns the sheet's animation state. progress runs from 0 (hidden) to 1 (shown) and drives both the
 * scrim alpha and the panel's slide. drag adds the finger offset from the grip on top of that.
 */
@Composable
private fun SheetSurface(
    visible: Boolean,
    onDismissRequest: () -> Unit,
    onClosed: () -> Unit,
    locked: Boolean,
    tag: String,
    maxRatio: Float,
    scrollContent: Boolean,
    fixedHeight: Boolean,
    footer: (@Composable ColumnScope.() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit
) {
    val progress = remember { Animatable(0f) }
    // mounted keeps the surface composed after visible turns false, until the close animation has
    // played.
    var mounted by remember { mutableStateOf(false) }
    // The floor of 1 px keeps the one-third dismiss threshold above zero before the panel is first
    // measured.
    var panelHeight by remember { mutableStateOf(1f) }
    var drag by remember { mutableStateOf(0f) }  // downward finger drag offset (px)
    val reduceMotion = LocalModel.current.reduceMotion
    // If visible flips back to true during a close, this coroutine is cancelled before mounted is
    // cleared. onClosed then fires only after a close that actually completes, and the reopen
    // animates from the current progress.
    LaunchedEffect(visible) {
        if (visible) {
            // Clears any drag left over from the last session so a reopened sheet starts flush.
            mounted = true; drag = 0f
            if (reduceMotion) progress.snapTo(1f)
            else progress.animateTo(1f, tween(Motion.ms(AppMotion.sheet), easing = AppMotion.inkCurve))
        } else if (mounted) {
            if (reduceMotion) progress.snapTo(0f)
            else progress.animateTo(0f, tween(Motion.ms(250), easing = AppMotion.inkCurve))
            mounted = false; onClosed()
        }
    }
    // On the first frame of an open, mounted is still false, but visible lets composition continue
    // at progress 0.
    if (!mounted && !visible) return

    // While visible and locked, the back press is consumed but nothing happens.
    BackHandler(visible) { if (!locked) onDismissRequest() }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val gripHeight = if (footer == null) AppDialogStyle.gripHeight else 34.dp
        // Example: maxHeight 800dp and a top inset of 40dp give 760dp. With maxRatio 0.9 the cap
        // becomes min(720, 760) = 720dp. A footer sheet that is not fixedHeight keeps the full
        // 760dp.
        var sheetMax = (maxHeight - topSafe()).coerceAtLeast(0.dp)
        if (footer == null || fixedHeight) sheetMax = minOf(maxHeight * maxRatio, sheetMax)
        val corner = if (AppColor.isLight) 32.dp else AppRadius.sheet
        val panelShape = RoundedCornerShape(topStart = corner, topEnd = corner)
        // The scrim's tap is given visible && !locked, so taps during the close animation or on a
        // locked sheet do not request dismissal again.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = progress.value }
            .background(Color.Black.copy(alpha = if (AppColor.isLight) .20f else .40f))
            .plainTap(visible && !locked, "关闭", { onDismissRequest() })
            .semantics { contentDescription = "关闭" })
        // onSizeChanged comes before the translating graphicsLayer, so panelHeight is the laid-out
        // height. Example: height 600px, progress 0.5, drag 0 gives a 300px downward shift.
        Column(
            Modifier.align(Alignment.BottomCenter).widthIn(max = AppSize.maxContentWidth).fillMaxWidth()
                .then(if (fixedHeight) Modifier.height(sheetMax) else Modifier.heightIn(max = sheetMax))
                .onSizeChanged { panelHeight = it.height.toFloat().coerceAtLeast(1f) }
                // Slide in from below by the panel's own height, plus any finger drag.
                .graphicsLayer { translationY = (1f - progress.value) * panelHeight + drag }
                .then(
                    if (footer != null && !reduceMotion) {
                        // Only footer sheets animate size changes, and not when reduce motion is
                        // on.
                        Modifier.animateContentSize(tween(Motion.ms(320), easing = AppMotion.inkCurve))
                    } else Modifier
                )
                .clip(panelShape).background(Brush.verticalGradient(listOf(AppColor.inkSheet, AppColor.inkSheetLo)))
                .then(
                    if (footer == null) Modifier
                    else Modifier.drawBehind {
                        // Hairline along the top edge of a sheet with a footer.
                        val stroke = 1.dp.toPx()
                        // The line is centred half a stroke below the top so the whole stroke lies
                        // inside the clipped panel.
                        val y = stroke / 2f
                        drawLine(AppColor.gold.copy(alpha = .35f), Offset(0f, y), Offset(size.width, y), strokeWidth = stroke)
                    }
                )
                .pointerInput(Unit, blockTouches).testTag(tag).navigationBarsPadding().imePadding()
        ) {
            // Each drag delta adds to drag, clamped at 0, so the panel never moves above its
            // resting place. A snap-back uses a new Animatable that starts at the current drag and
            // writes each frame back into drag.
            Box(Modifier.fillMaxWidth().height(gripHeight)
                .draggable(rememberDraggableState { d -> drag = (drag + d).coerceAtLeast(0f) },
                    Orientation.Vertical, enabled = !locked,
                    onDragStopped = { velocity ->
                        // 拖动松手：拖过高度的三分之一或速度够快就关闭，否则回弹到原位。
                        // Example: with height 900, a drag past 300 dismisses. A negative velocity
                        // never passes the speed test.
                        if (drag > panelHeight / 3f || velocity > 1500f) onDismissRequest()
                        else Animatable(drag).animateTo(0f, tween(Motion.ms(200))) { drag = value }
                    })
                .testTag("$tag-grip"), contentAlignment = Alignment.Center) {
                // The visible grip bar, centred in the taller touch area.
                Box(Modifier.size(AppDialogStyle.gripWidth, AppDialogStyle.gripThickness).background(AppColor.gold.copy(alpha = AppDialogStyle.gripAlpha), RoundedCornerShape(2.dp)))
            }
            // With fixedHeight the body fills the space left under the grip, which pins the footer
            // to the bottom. Otherwise the body takes only what it needs, up to that space.
            Column(Modifier.fillMaxWidth().weight(1f, fill = fixedHeight).run {
                if (scrollContent) verticalScroll(rememberScrollState()).testTag("$tag-scroll") else this
            }) { content() }
            // The footer sits outside the scrolling body, so it stays visible however long the
            // content is.
            footer?.invoke(this)
        }
    }
}

/** Dialog sheet driven by the model's single [Panel]. */
@Composable
fun AppDialogHost(model: AppModel) {
    // Keep the panel content mounted until the close animation finishes — otherwise
    // the model clears immediately and the SheetHost unmounts, losing the slide-down.
    var shown by remember { mutableStateOf<Panel?>(null) }
    // Copies the panel each time the model has one, so shown still holds the last panel after the
    // model clears it.
    model.panel?.let { shown = it }
    val p = shown ?: return
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // visible follows the model, while the content comes from shown. A cleared panel therefore
    // slides out with its old text, and shown is reset only in onClosed.
    SheetHost(visible = model.panel != null,
        onDismissRequest = { model.dismissPanel() }, onClosed = { shown = null; model.panelClosed() },
        tag = "dialog-panel", scrollContent = false) {
        // The 15 size applies only with no choices and either no confirm text or detail set.
        // Example: a confirm label, detail false and no choices give 12.
        val messageSize = if (p.choices.isEmpty() && (p.confirm.isEmpty() || p.detail)) 15f else 12f
        Column(modifier = Modifier.fillMaxWidth().padding(AppSpace.pageGutter, AppDialogStyle.padTop, AppSpace.pageGutter, AppDialogStyle.padBottom),
            verticalArrangement = Arrangement.spacedBy(AppDialogStyle.sectionGap)) {
            GlyphText(p.title, Face.uiTitle, AppTheme.fs(19f), AppColor.moon,
                Modifier.fillMaxWidth(), AppTheme.fs(AppDecor.track(2f)))
            // The sheet is told not to scroll. Only this body scrolls, capped at a share of the
            // screen height, so the title and buttons stay in view.
            Column(
                Modifier.fillMaxWidth().heightIn(max = screenHeight * AppDialogStyle.bodyMaxRatio)
                    .verticalScroll(rememberScrollState()).testTag("dialog-scroll"),
                verticalArrangement = Arrangement.spacedBy(AppDialogStyle.sectionGap)
            ) {
                GlyphText(p.message, Face.BodyStrong, AppTheme.fs(messageSize), AppColor.moon2,
                    Modifier.fillMaxWidth(), lineHeight = AppTheme.fs(messageSize * AppLineHeight.body))
                if (p.choices.isNotEmpty()) {
                    // Grid panels lay choices out two per row, others one per row.
                    val cols = if (p.grid) 2 else 1
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The test tag index rowIndex * cols + colIndex is the choice's position
                        // in p.choices. Example: in a grid, row 1, column 0 gives 2.
                        p.choices.chunked(cols).forEachIndexed { rowIndex, row ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // A row is marked when it equals p.selected. Its tap passes the
                                // onChoice call to dismissPanel as a lambda rather than invoking
                                // it here.
                                row.forEachIndexed { colIndex, c ->
                                    ChoiceRow(c, selected = c == p.selected, modifier = Modifier.weight(1f).testTag("dialog-choice-${rowIndex * cols + colIndex}")) { model.dismissPanel { p.onChoice?.invoke(c) } }
                                }
                                // pad a short last row so columns stay equal width
                                if (row.size < cols) Box(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
            // Dialogs without choices get an OK button or a Cancel / Confirm pair.
            if (p.choices.isEmpty()) {
                // Without a confirm label the dialog has a single button that just dismisses.
                if (p.confirm.isEmpty()) {
                    GoldButton("知道了", testTag = "dialog-ok", reduceMotion = model.reduceMotion) { model.dismissPanel() }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Cancel dismisses with no callback, while accept hands p.onConfirm to
                        // dismissPanel.
                        PillButton(p.cancel, AppColor.moon2, AppColor.wash(0f), AppColor.goldHairline, Modifier.weight(1f).testTag("dialog-cancel")) { model.dismissPanel() }
                        // Detail panels use gold for the accept button and the others cinnabar. In
                        // the light theme its border is transparent.
                        PillButton(p.confirm,
                            if (p.detail) AppColor.goldHi else AppColor.cinnabarHi,
                            (if (p.detail) AppColor.gold else AppColor.cinnabarHi).copy(alpha = AppDialogStyle.acceptFillAlpha),
                            if (AppColor.isLight) Color.Transparent else (if (p.detail) AppColor.gold else AppColor.cinnabarHi).copy(alpha = AppDialogStyle.acceptBorderAlpha),
                            Modifier.weight(1f).testTag("dialog-accept")) { model.dismissPanel(p.onConfirm) }
                    }
                }
            }
        }
    }
}

/** Rounded choice row with a ring radio mark. */
@Composable
fun ChoiceRow(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background and border so both follow the rounded shape. padding comes
    // after tap, so the padded area is tappable too.
    val shape = RoundedCornerShape(AppRadius.card)
    Row(
        modifier = modifier
            .heightIn(min = AppDialogStyle.choiceMinHeight)
            .clip(shape)
            .background(AppColor.panel(if (selected) AppDialogStyle.choiceSelectedAlpha else AppDialogStyle.choiceRestAlpha), shape)
            .border(1.dp, AppColor.edge(if (selected) AppDialogStyle.choiceSelectedBorderAlpha else AppDialogStyle.choiceBorderAlpha), shape)
            .choiceState(text, selected)
            .tap(label = text, onClick = onClick)
            .padding(AppDialogStyle.choicePadding),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The weighted text takes all the free width, which keeps the radio mark at the trailing
        // edge.
        GlyphText(text, Face.chosen(selected), AppTheme.fs(15f),
            if (selected) AppColor.chosenText else AppColor.moon2,
            Modifier.weight(1f), AppTheme.fs(AppDecor.track(2f)))
        RadioMark(selected)
    }
}

/**
 * An empty ring when unselected. When selected, the ring is filled and bordered in the chosen
 * colours with a smaller dot in its centre.
 */
@Composable
fun RadioMark(selected: Boolean) {
    Box(Modifier.size(AppDialogStyle.radioSize).background(if (selected) AppColor.radioFill else Color.Transparent, CircleShape)
        .border(1.dp, if (selected) AppColor.chosenMark else AppColor.radioOff, CircleShape),
        contentAlignment = Alignment.Center) {
        if (selected) Box(Modifier.size(AppDialogStyle.radioDot).background(AppColor.radioCore, CircleShape))
    }
}

/** Pill-shaped action button used at dialog footers. */
@Composable
fun PillButton(text: String, color: Color, fill: Color, border: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The button is clipped to a circle shape so the rounded ends bound its tap area and fill.
    // enabled is passed to tap together with the label.
    Box(modifier.height(AppSize.primaryButtonHeight).clip(CircleShape).background(fill, CircleShape)
        .border(1.dp, border, CircleShape).tap(enabled, text, onClick), contentAlignment = Alignment.Center) {
        GlyphText(text, Face.uiTitle, AppTheme.fs(15f), color, letterSpacing = AppTheme.fs(AppDecor.track(2f)))
    }
}
