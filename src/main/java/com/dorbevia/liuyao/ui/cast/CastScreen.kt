/*
 * Renders the divination casting page in Compose and routes taps, presses and window changes into
 * a `CastController`. `CastScreen` creates the controller and a `SinkInkAnimator` once per
 * composition and ties their start and shutdown to the composition. It forwards window-active and
 * reduce-motion changes to both. `CastScreenContent` lays out a scrolling column: question row,
 * title, the `Stage` with dial, shell and coins, then the idle prompt and six formed lines stacked
 * in one box, the error block and the footer. The top bar and the sinking overlay sit above that
 * column. Every animated value is read from controller state inside graphics layers. `Stage` and
 * `FormedLines` write the dial and line-column window bounds into the controller, and
 * `FormedLines` reads both back to fly its rows into the dial while the gather plays.
 */
package com.dorbevia.liuyao.ui.cast

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.sys.CastMotionService
import com.dorbevia.liuyao.sys.CastPoseFollower
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppSound
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.CircleIconButton
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.MediaImage
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.plainTap
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.common.topSafe
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

// The cast page: builds the controller over the model, the engine, feedback and the motion
// source, ties its lifecycle to the window and reduce-motion, and shows the page body.
@Composable
fun CastScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Remembered without keys, so one controller lives for as long as this screen stays composed.
    // Its motion service reads the model's motion source and engine, and its pose follower reads
    // the same engine.
    val controller = remember {
        CastController(model, services, scope, CastMotionService(model.motionSource(), model.engine), CastPoseFollower(model.engine))
    }
    // Shares the screen's coroutine scope, so its animations are cancelled when the screen leaves
    // composition.
    val animator = remember { SinkInkAnimator(scope) }
    val active = AppLifecycle.windowActive
    val reduced = model.reduceMotion
    val layer = rememberGlassBackdrop()
    val state = rememberScrollState()
    // The sink starts with the entry haptic and ends with an ink drop.
    animator.feedback = { sunk ->
        if (sunk) services.feedback.sound.play(AppSound.inkDrop) else services.feedback.haptic.play(AppHaptics.sinkEnter)
    }
    // Keyed on the remembered controller, so it runs once on entry. On dispose it stops the
    // animator first, then tells the controller it has gone, and then closes the motion and pose
    // sources.
    DisposableEffect(controller) {
        controller.appear()
        onDispose {
            animator.stop(); controller.disappear(); controller.motion.close(); controller.pose.close()
        }
    }
    // Restarts whenever the window gains or loses focus, cancelling the previous run. When the
    // window goes inactive, the animator is first updated with false and a no-op callback. The
    // controller then receives the new state and a callback that replays the sink and calls
    // `finishSink` when it completes.
    LaunchedEffect(active) {
        if (!active) animator.update(false, reduced) {}
        controller.activeChanged(active) { animator.update(true, reduced) { controller.finishSink() } }
    }
    // Same pattern for reduce-motion: the controller gets the new flag plus a callback that runs
    // the sink with reduced motion forced on and finishes it afterwards.
    LaunchedEffect(reduced) {
        controller.reduceChanged(reduced) { animator.update(active, true) { controller.finishSink() } }
    }
    // The idle prompt is one line, or two once large text no longer fits it; the box below the
    // stage holds the prompt, its 40 + 22 gaps and the row of six marks.
    val fontScale = AppTheme.fontScale()
    val promptLines = if (fontScale > 1.15f) 2 else 1
    // Height is rounded up from 1.2 times the scaled size per line. At scale 1.0 this gives
    // ceil(19.2) = 20. At scale 1.3 there are two lines, so ceil(49.92) = 50.
    val promptHeight = ceil(16f * fontScale * 1.2f * promptLines)
    PageFrame(modifier = Modifier.testTag("page-cast")) {
        // `collapse` is the layout phase. `collapsedHeight` sums the prompt's 40 top gap, its
        // height, the 22 gap, the 8 dot plus 6 spacing of each mark, and the mark label's 15.95
        // scaled height. At scale 1.0 that comes to 111.95.
        CastScreenContent(
            controller, layer, state, controller.topEntrance.value, animator, fixedTopBarHeight(), active, model,
            controller.layoutPhase.value, 40f + promptHeight + 22f + 14f + 15.95f * fontScale,
            16f, promptLines, promptHeight, this,
        )
    }
}

// The stage: the turning dial, the shell that is pressed to cast, the three coins and the lines
// formed so far at the dial's centre, under the sinking question while it plays.
@Composable
fun Stage(controller: CastController, animator: SinkInkAnimator, active: Boolean) {
    val reduced = controller.reduceMotion
    val pose = controller.pose
    val tilt = hypot(pose.x, pose.y)
    // Everything is placed by fixed offsets inside 330 by 330, whose centre is 165.
    Box(Modifier.size(330.dp)) {
        // Receives the start time as a lambda so each frame reads the controller's current value.
        // Its window bounds are stored in `dialFrame` for the formed-line rows to aim at.
        Dial({ dialStartedAt(controller) }, reduced,
            Modifier.onGloballyPositioned { updateDialFrame(controller, it) }.alpha(controller.topEntrance.value))
        // Offset 105 plus half of 120 puts the ring's centre at the dial's centre. It fades in
        // with the gather progress.
        Canvas(Modifier.offset(105.dp, 105.dp).size(120.dp).alpha(controller.gatherProgress.value)) { drawDialRing() }
        // The lines cast so far stack at the dial's centre, the first at the bottom.
        for (i in 0 until controller.model.values.size) {
            // Odd values are yang, so a value of 7 draws one solid bar and a value of 8 draws two
            // broken halves. Moving lines are drawn in cinnabar.
            val yang = controller.model.values[i] % 2 == 1
            val color = if (controller.moving(i)) AppColor.cinnabar else AppColor.gold
            Row(
                Modifier.offset(145.dp, 163.dp).size(40.dp, 4.dp)
                    .graphicsLayer { formedLinesGraphicsLayer(0f, 1f, 0f, 5 - i, controller) }
                    .graphicsLayer { stampLayer(controller, i) },
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A yang bar is a single 40 dp box. For yin, two 17 dp boxes pushed apart by
                // `SpaceBetween` leave a 6 dp gap.
                Box(Modifier.size(if (yang) 40.dp else 17.dp, 4.dp).background(color))
                if (!yang) Box(Modifier.size(17.dp, 4.dp).background(color))
            }
        }
        // The glow's centre (165, 74) matches the shell's centre, so it shades the area behind the
        // shell.
        Canvas(Modifier.offset(85.dp, 34.dp).size(160.dp, 80.dp).alpha(controller.shellPresence.value)) { drawDialGlow() }
        Box(
            Modifier.offset(115.dp, 44.dp).size(100.dp, 60.dp)
                .graphicsLayer {
                    // Shell opacity is the product of its presence and the top entrance, so it
                    // stays hidden until both have played in.
                    applyShellGraphics(controller, controller.shellPresence.value * controller.topEntrance.value,
                        reduced, controller.charge.value, pose.x, pose.y, tilt, this)
                }
                .background(AppColor.goldSoft, RoundedCornerShape(50))
                .pointerInput(active) { if (active) awaitPointerEventScope { trackPress(controller) } }
                .semantics { semanticsCoinsTap(controller, this) }
                .testTag("cast-shell"),
            contentAlignment = Alignment.Center,
        ) {
            GlyphText("龟壳", Face.Title, AppTheme.fs(13f), AppColor.onGold)
        }
        // Each coin shows its face colour: bright for the front, deep for the back.
        controller.coins.forEach { c ->
            Box(
                Modifier
                    .offset { IntOffset(c.x.value.dp.roundToPx(), c.y.value.dp.roundToPx()) }
                    .size(52.dp)
                    .graphicsLayer { applyCoinPoseLayer(c, controller, controller.shellPresence.value, this) }
                    .graphicsLayer { applyCoinFlipLayer(pose.x, 1f, pose.y, c, tilt, this) }
                    .background(if (c.back) AppColor.goldDeep else AppColor.goldHot, CircleShape),
            )
        }
        // Drawn last, so the sinking question covers the whole stage while it plays.
        if (controller.sinking) SinkInkLayer(controller.model.question, animator, reduced)
    }
}

// Body of the cast page, drawn inside the page frame's box: backdrop glyphs,
// the scrolling column with question, title, stage, lines, error and footer,
// then the top bar and the sinking overlay.
@Composable
fun CastScreenContent(
    controller: CastController,
    layer: GraphicsLayer?,
    state: ScrollState,
    progress: Float,
    animator: SinkInkAnimator,
    topSpacing: Dp,
    active: Boolean,
    model: AppModel,
    collapse: Float,
    collapsedHeight: Float,
    promptSize: Float,
    promptLines: Int,
    promptHeight: Float,
    boxScope: BoxScope,
) {
    // Children are added to the page frame's box in order, so later ones draw on top. The top bar
    // covers the column, and the sinking overlay covers both.
    boxScope.apply {
        // In the light theme the backdrop glyphs are skipped entirely.
        if (!AppColor.isLight) {
            // Faint backdrop glyphs, cross-fading with the layout phase.
            repeat(2) { index ->
                GlyphText(
                    text = if (index == 0) "卜" else "爻",
                    face = Face.Display,
                    size = AppTheme.fs(300f),
                    color = AppColor.gold,
                    modifier = Modifier
                        .offset(x = (-40).dp, y = 430.dp)
                        .size(300.dp)
                        .alpha((if (index == 0) 1f - controller.layoutPhase.value else controller.layoutPhase.value) * 0.045f),
                )
            }
        }
        // The same backdrop layer captured here is passed to the top bar, which draws the column
        // behind its glass.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .captureBackdrop(layer)
                .verticalScroll(
                    state,
                    enabled = !controller.gathering && (!controller.gathered || controller.holdReady),
                )
                .testTag("cast-scroll"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(topSpacing))
            Row(
                Modifier
                    .padding(top = 18.dp)
                    .graphicsLayer { fadeSlideIn(progress, active) }
                    .then(
                        if (AppColor.isLight) {
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp)
                                .heightIn(min = 44.dp)
                        } else {
                            Modifier.size(300.dp, 44.dp)
                        },
                    )
                    .background(AppColor.panel(.05f), RoundedCornerShape(20.dp))
                    .border(1.dp, AppColor.edge(.2f), RoundedCornerShape(20.dp))
                    .tap(model.values.isEmpty(), "修改问题") { exitIfEmpty(model, controller) }
                    .padding(start = 16.dp, end = 14.dp)
                    .testTag("cast-question"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphText(
                    "问：${model.question.ifEmpty { "心中默念的那一件事" }}",
                    Face.BodyStrong,
                    AppTheme.fs(12f),
                    AppColor.moon2,
                    Modifier.weight(1f),
                    maxLines = 1,
                )
                // The edit brush fades out as the layout collapses.
                StrokeIcon("brush", 14.dp, AppColor.moon3, modifier = Modifier.alpha(1f - controller.layoutPhase.value))
            }
            GlyphText(
                when {
                    controller.gathering -> "六爻归位"
                    controller.gathered -> "六爻已成"
                    controller.landed == 0 -> "心中默念问题三遍"
                    else -> "第${listOf("一", "二", "三", "四", "五", "六")[controller.landed - 1]}爻 · ${controller.lineName(controller.landed - 1)}"
                },
                Face.uiTitle,
                AppTheme.fs(16f),
                AppColor.moon,
                Modifier
                    .padding(top = (22f - 8f * collapse).dp)
                    .size(width = 300.dp, height = 20.dp)
                    .alpha(progress),
                letterSpacing = AppTheme.fs(4f),
                textAlign = TextAlign.Center,
            )
            GlyphText(
                controller.lastLabel,
                Face.BodyStrong,
                AppTheme.fs(12f),
                AppColor.moon3,
                Modifier
                    .padding(top = (4f * collapse).dp)
                    .fillMaxWidth()
                    .height((15f * collapse).dp)
                    .clipToBounds()
                    .alpha(controller.layoutPhase.value * (1f - controller.gatherProgress.value)),
                textAlign = TextAlign.Center,
            )
            // Reserves 344 dp under a 26 dp gap when expanded, and 300 dp under 4 dp when
            // collapsed. The stage inside keeps its full 330 size and is scaled instead.
            Box(
                Modifier
                    .padding(top = (26f - 22f * collapse).dp)
                    .height((344f - 44f * collapse).dp)
                    .width(330.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The unbounded wrap lets the 330 dp stage overflow the reserved height. Shrinking
                // from the top leaves 330 × 0.88 = 290.4 dp at full collapse, which fits the 300
                // dp slot.
                Box(
                    Modifier
                        .wrapContentHeight(Alignment.Top, unbounded = true)
                        .requiredSize(330.dp)
                        .graphicsLayer { shrinkFromTop(collapse) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Stage(controller, animator, active)
                }
            }

            // The prompt and the formed lines share this box and cross-fade by their opacities.
            // Its height moves from `collapsedHeight` at `collapse` 0 to 177 at 1, which matches
            // the formed-lines column.
            Box(
                Modifier.height((collapsedHeight + (177f - collapsedHeight) * collapse).dp).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                IdlePrompt(
                    promptSize,
                    promptLines,
                    promptHeight,
                    Modifier.alpha(controller.idleOpacity.value * controller.bottomEntrance.value),
                )
                FormedLines(
                    controller,
                    Modifier
                        .padding(vertical = 6.dp)
                        .height(177.dp)
                        .alpha(controller.linesOpacity.value * controller.bottomEntrance.value),
                )
            }

            // The retry block appears only while the model holds an error text. Its button calls
            // the controller's save again.
            if (model.error.isNotEmpty()) {
                Column(
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GlyphText(
                        model.error,
                        Face.Body,
                        AppTheme.fs(15f),
                        AppColor.cinnabarHi,
                        Modifier.fillMaxWidth().height(45.dp),
                        textAlign = TextAlign.Center,
                    )
                    GoldButton(
                        "重试保存",
                        testTag = "cast-retry",
                        active = active,
                        onClick = { saveCast(controller) },
                    )
                }
            }
            // The footer fades in with the bottom entrance.
            GlyphText(
                controller.footerText,
                Face.uiTitle,
                AppTheme.fs(13f),
                AppColor.moon3,
                Modifier
                    .padding(top = 24.dp, bottom = 34.dp)
                    .alpha(controller.bottomEntrance.value),
                letterSpacing = AppTheme.fs(3f),
            )
        }
        FixedTopBar(
            title = "摇卦",
            onBack = { model.castBackAction?.invoke() },
            backTag = "cast-back",
            backdrop = layer,
            scrollOffset = { scrollOffset(state) },
            modifier = Modifier.graphicsLayer { fade(progress) },
            backEnabled = !controller.sinking && !controller.tossing && !controller.gathering && (!controller.gathered || controller.holdReady),
        ) {
            CastHeaderEnd(model, controller)
        }
        // A full-size layer placed after the top bar, so it covers the bar and takes every tap
        // during the sink. Any tap finishes the sink and stops the animator.
        if (controller.sinking) {
            Column(
                Modifier
                    .fillMaxSize()
                    .plainTap(label = "轻点任意处跳过") { endSink(controller, animator) }
                    .testTag("sink-skip"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GlyphText(
                    "问已书 · 入壳",
                    Face.uiTitle,
                    AppTheme.fs(12f),
                    AppColor.moon3,
                    Modifier.padding(top = topSafe()).height(44.dp).wrapContentSize(),
                    letterSpacing = AppTheme.fs(4f),
                )
                Spacer(Modifier.weight(1f))
                GlyphText(
                    "轻点任意处跳过",
                    Face.BodyStrong,
                    AppTheme.fs(11f),
                    AppColor.moon3,
                    Modifier.padding(bottom = 34.dp),
                    letterSpacing = AppTheme.fs(2f),
                )
            }
        }
    }
}

/**
 * Wraps the controller field so `Dial` receives a lambda that reads the current value every frame.
 */
internal fun dialStartedAt(controller: CastController): Double = controller.dialStartedAt

internal fun updateDialFrame(controller: CastController, it: LayoutCoordinates) {
    // Stores window-space bounds. `FormedLines` compares their centre with its own bounds to
    // compute how far each row must fly.
    controller.dialFrame = it.boundsInWindow()
}

// Soft shaded glow, squashed vertically to the canvas' aspect ratio.
internal fun DrawScope.drawDialGlow() {
    // Scaling y by height over width turns the circle into an ellipse that fills the canvas. The
    // 160 by 80 stage canvas gets y scaled by 0.5, so a radius-80 circle becomes 80 by 40.
    scale(
        scaleX = 1f,
        scaleY = size.height / size.width,
        pivot = Offset(size.width / 2f, size.height / 2f),
    ) {
        drawCircle(
            brush = Brush.radialGradient(
                0f to AppColor.shade(0.55f),
                1f to AppColor.shade(0f),
                center = center,
                radius = size.width / 2f,
            ),
            radius = size.width / 2f,
            center = center,
        )
    }
}

// Gold ring fading outwards, squashed vertically to the canvas' aspect ratio.
internal fun DrawScope.drawDialRing() {
    val radius = size.width / 2f
    scale(
        scaleX = 1f,
        scaleY = size.height / size.width,
        pivot = Offset(size.width / 2f, size.height / 2f),
    ) {
        // Solid gold out to 45% of the radius, half alpha at 70%, and transparent at the edge. On
        // the stage's 120 by 120 canvas the y scale is 1, so it stays a circle of radius 60.
        val brush = Brush.radialGradient(
            0.45f to AppColor.gold,
            0.7f to AppColor.gold.copy(alpha = 0.5f),
            1f to AppColor.gold.copy(alpha = 0f),
            center = Offset(radius, size.height / 2f),
            radius = radius,
        )
        drawCircle(
            brush = brush,
            radius = radius,
            center = Offset(radius, size.height / 2f),
        )
    }
}

private fun applyShellGraphics(
    controller: CastController,
    alphaShell: Float,
    reduceMotion: Boolean,
    charge: Float,
    dragX: Double,
    dragY: Double,
    dragTilt: Double,
    graphicsLayer: GraphicsLayerScope,
) {
    with(graphicsLayer) {
        // While pressing, the shell dims to 96% of its combined entrance opacity.
        alpha = (if (controller.pressing) 0.96f else 1f) * alphaShell
        var shellScale = 1f
        if (!reduceMotion && controller.pressing) {
            // Grows with charge only while pressing with motion allowed: charge 0 gives 0.995, charge
            // 1 gives 1.035; otherwise the shell stays at 1.
            shellScale = charge * 0.04f + 0.995f
        }
        scaleX = shellScale
        scaleY = shellScale
        // Under reduced motion, the jitter and pose offsets are dropped. Otherwise, x follows the
        // jitter plus 0.16 dp per unit of pose x, and y moves up by 0.12 dp per unit of pose y.
        translationX = if (reduceMotion) 0f
        else (controller.shellJitter.value + dragX.toFloat() * 0.16f).dp.toPx()
        translationY = if (!reduceMotion) (-dragY.toFloat() * 0.12f).dp.toPx() else 0f
        // Passes the tilt magnitude scaled by 0.55, with pose y and x swapped into the axis
        // arguments. Pose (3, 4) has magnitude 5, so the angle is 2.75, rotationX is 4 × 2.75 / 5
        // = 2.2 and rotationY is 3 × 2.75 / 5 = 1.65.
        tiltAxis(dragTilt * 0.55, dragY, dragX)
    }
}

internal fun semanticsCoinsTap(controller: CastController, semantics: SemanticsPropertyReceiver) {
    // The spoken label is given as a single string so screen readers announce tap and long-press
    // together.
    semantics.contentDescription = "龟壳，轻点掷一爻，长按一次补齐六爻"
    semantics.role = Role.Button
    // The click handler returns true from `tossCoinsTap` to report the action as handled.
    semantics.onClick {
        tossCoinsTap(controller)
    }
}

internal fun tossCoinsTap(controller: CastController): Boolean {
    // The source string passed to the toss identifies this accessibility tap.
    controller.toss("coins_tap")
    return true
}

internal fun applyCoinPoseLayer(
    pose: CoinPose,
    controller: CastController,
    reveal: Float,
    graphicsLayer: GraphicsLayerScope,
) {
    graphicsLayer.rotationZ = pose.tilt.value
    // A coin appears only once its own opacity, the bottom entrance and the shell presence passed
    // in as `reveal` are all non-zero.
    graphicsLayer.alpha = pose.opacity.value * controller.bottomEntrance.value * reveal
}

internal fun applyCoinFlipLayer(
    swayX: Double,
    spread: Float,
    swayY: Double,
    pose: CoinPose,
    magnitude: Double,
    graphicsLayer: GraphicsLayerScope,
) {
    with(graphicsLayer) {
        val spreadFactor = spread.toDouble()
        // Moves 1.15 dp per unit of pose x and 0.9 dp upwards per unit of pose y, both multiplied
        // by `spread`. The stage passes a spread of 1.
        translationX = (1.15 * swayX * spreadFactor).toFloat().dp.toPx()
        translationY = (-swayY * 0.9 * spreadFactor).toFloat().dp.toPx()
        cameraDistance = density * 8.333333f
        // When the pose magnitude is above zero, the x rotation adds 0.8 times pose y on top of
        // the coin's own flip. For pose (3, 4) that adds 3.2°. A zero magnitude adds nothing,
        // which keeps the division away from zero.
        rotationX = pose.flip.value +
            (if (magnitude > 0.0) (magnitude * 0.8 * swayY / magnitude).toFloat() else 0f)
        // Rotates by 0.8 times pose x, so pose (3, 4) gives 2.4°. A zero magnitude gives 0.
        rotationY = if (magnitude > 0.0) (0.8 * magnitude * swayX / magnitude).toFloat() else 0f
    }
}

// Rotates the layer by `angle` degrees about the axis given by (x, y).
private fun GraphicsLayerScope.tiltAxis(angle: Double, x: Double, y: Double) {
    cameraDistance = density * 8.333333f
    val hypot = Math.hypot(x, y)
    // A zero angle or a zero axis length returns before any rotation is written, so the division
    // below never sees zero.
    if (angle == 0.0) {
        return
    }
    if (hypot == 0.0) {
        return
    }
    // The rotations split `angle` in proportion to x and y over their length. Axis (4, 3) with
    // angle 5 yields 4° about x and 3° about y.
    rotationX = (x * angle / hypot).toFloat()
    rotationY = (angle * y / hypot).toFloat()
}

@Composable
fun Dial(dialStartedAt: () -> Double, reduced: Boolean, modifier: Modifier = Modifier) {
    // 罗盘已转动的毫秒数，每帧由 dialStartedAt 推算
    val ms = remember { mutableLongStateOf(0L) }
    // 窗口非活动或减弱动效时不再逐帧更新
    val active = AppLifecycle.windowActive && !reduced
    // Runs a per-frame loop only while the window is active and motion is allowed. Otherwise it
    // returns at once, and `ms` keeps its last value, so the dial freezes where it was.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Loops until the effect is cancelled. Elapsed time is uptime minus the start time, which
        // is read as seconds on the same clock and converted to milliseconds.
        while (true) withFrameMillis { ms.value = SystemClock.uptimeMillis() - (dialStartedAt() * 1000).toLong() }
    }
    val sec = ms.longValue / 1000.0
    // 四时地支：高亮当前时辰对应的支
    val h = LocalModel.current.clockNow
    // Recomputes the hour only when the model's clock value changes.
    val hr = remember(h) { Calendar.getInstance().apply { timeInMillis = h }.get(Calendar.HOUR_OF_DAY) }
    // Two clock hours share one branch, with hour 23 wrapping into branch 0: hour 0 or 23 gives 0,
    // hours 1 and 2 give 1, and hour 3 gives 2.
    val branch = ((hr + 1) / 2) % 12    // hr=0→子…
    val branches = listOf("午", "未", "申", "酉", "戌", "亥", "子", "丑", "寅", "卯", "辰", "巳")
    Box(modifier.size(330.dp)) {
        // The outer ring makes one full turn every 240 seconds, carrying the branch glyphs with
        // it.
        Box(Modifier.size(330.dp).graphicsLayer { rotationZ = (sec * 360 / 240).toFloat() }) {
            MediaImage(if (AppColor.isLight) "raster/dial_outer_light.png" else "raster/dial_outer.png", Modifier.size(330.dp))
            // 十二支沿半径 148 的圆均布
            branches.forEachIndexed { i, t ->
                val a = i * PI / 6
                GlyphText(t, Face.Title, AppTheme.fs(13f),
                    if ((i + 6) % 12 == branch) AppColor.chosenMark else AppColor.gold,
                    Modifier.offset(x = (155 + sin(a) * 148).toFloat().dp, y = (155 - cos(a) * 148).toFloat().dp).size(20.dp)
                        .graphicsLayer { rotationZ = i * 30f; transformOrigin = TransformOrigin(64f / 40f, 148f / 20f) },
                    textAlign = TextAlign.Center)
            }
        }
        MediaImage(if (AppColor.isLight) "raster/dial_inner_light.png" else "raster/dial_inner.png",
            Modifier.size(330.dp).graphicsLayer { rotationZ = (-sec * 3.0 + 4.0).toFloat(); transformOrigin = TransformOrigin.Center })
    }
}

// Each dial tick is rotated by 30° per step.
private fun dialTickRotation(tick: Int, layer: GraphicsLayerScope) {
    layer.rotationZ = tick * 30f
}

private fun dialRotationByAngle(angle: Double, layer: GraphicsLayerScope) {
    // degrees = -angle * 2.0°
    layer.rotationZ = (-angle * 360.0 / 180.0).toFloat()
}

@Composable
private fun IdlePrompt(promptSize: Float, promptLines: Int, promptHeight: Float, modifier: Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Its height and line count come from `CastScreen`, so wrapping at large font scales stays
        // inside the space reserved below the stage.
        GlyphText(
            text = "轻点龟壳掷钱，长按可一次起卦",
            face = Face.uiTitle,
            size = AppTheme.fs(promptSize),
            color = if (AppColor.isLight) AppColor.accentText else AppColor.labelText,
            modifier = Modifier
                .padding(start = 16.dp, top = 40.dp, end = 16.dp, bottom = 0.dp)
                .height(promptHeight.dp)
                .testTag("cast-idle-prompt"),
            letterSpacing = AppTheme.fs(AppDecor.track(1.0f)),
            lineHeight = AppTheme.fs(promptSize * 1.2f),
            textAlign = TextAlign.Center,
            maxLines = promptLines,
        )
        Row(
            modifier = Modifier.padding(top = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Six empty position marks, bottom line first from left to right. Each is an 8 dp ring
            // above a label with 6 dp between them.
            listOf("初", "二", "三", "四", "五", "上").forEach { pos ->
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .border(1.dp, AppColor.gold.copy(alpha = 0.45f), CircleShape),
                    )
                    GlyphText(
                        text = pos,
                        face = Face.BodyStrong,
                        size = AppTheme.fs(11f),
                        color = AppColor.moon3,
                        modifier = Modifier.height((AppTheme.fontScale() * 15.95f).dp),
                    )
                }
            }
        }
    }
}

// 0 below edge0, 1 above edge1, and the smooth Hermite curve between them.
private fun smoothstep(edge0: Float, edge1: Float, x: Float): Float {
    // The clamp keeps t in 0..1 before the cubic is applied. For example, `smoothstep(0.24, 0.76,
    // 0.5)` gives t = 0.5 and returns 0.5.
    val t = ((x - edge0) / (edge1 - edge0)).coerceIn(0f, 1f)
    return t * t * (3f - 2f * t)
}

// The column of six line rows, top line first, each with its label, its bar, its value and its moving mark.
@Composable private fun FormedLines(c: CastController, modifier: Modifier) = Column(
    modifier.onFormedLinesBoundsChanged(c),
    verticalArrangement = Arrangement.spacedBy(9.dp),
    horizontalAlignment = Alignment.Start) {
    val gather = c.gatherProgress.value
    // Counts down so the sixth line is drawn at the top and the first at the bottom of the column.
    for (i in 5 downTo 0) {
        val landed = i < c.landed
        // The current line shows its name only once its label animation has started. Until then it
        // keeps the positional glyph.
        val labeled = landed && (!c.isCurrent(i) || c.lineLabel.value > 0f)
        // Offset from the lines column to the dial, used to fly the rows into the dial.
        val originX = c.dialFrame.center.x - c.linesFrame.center.x
        val originY = c.dialFrame.center.y - c.linesFrame.center.y
        Row(
            Modifier.height(20.dp)
                .graphicsLayer {
                    // With escape 0 a row sits over the dial at scale 0.72 by 0.56. With escape 1
                    // it rests in place at full size, as it does until the gather starts. The
                    // vertical pull is only 86% of the dial offset.
                    val escape = 1f - smoothstep(0.24f, 0.76f, gather)
                    translationX = originX * (1f - escape)
                    translationY = originY * (1f - escape) * 0.86f
                    // At gather 0.5, escape is 0.5. The row then sits halfway to the dial at scale
                    // 0.86 by 0.78.
                    scaleX = 0.72f + escape * 0.28f
                    scaleY = 0.56f + escape * 0.44f
                    // Fades out over 0.16 to 0.68 of gather, ahead of the travel window of 0.24 to
                    // 0.76.
                    alpha = 1f - smoothstep(0.16f, 0.68f, gather)
                    transformOrigin = TransformOrigin.Center
                }
                .testTag("cast-line-${i + 1}")
                .formedLinesSemantics(landed, c, i, c.model),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            GlyphText(
                if (labeled) c.lineName(i) else listOf("初", "二", "三", "四", "五", "上")[i],
                Face.BodyStrong, AppTheme.fs(12f), if (labeled) AppColor.moon2 else AppColor.moon3,
                Modifier.width(34.dp).alpha(1f - gather),
                textAlign = TextAlign.End)
            LineBar(c, i, Modifier.size(150.dp, 9.dp).graphicsLayer {
                // The bar collapses vertically and fades between 0.42 and 0.74 of the gather,
                // while the row is still travelling.
                val bar = smoothstep(0.42f, 0.74f, gather)
                scaleY = 1f - bar
                alpha = 1f - bar
                transformOrigin = TransformOrigin.Center
            })
            Box(
                Modifier.size(width = 34.dp, height = 20.dp).alpha(1f - gather),
                contentAlignment = Alignment.CenterStart) {
                if (landed) {
                    // Moving lines draw their value in cinnabar and add a mark, a cross for value
                    // 6 and a circle otherwise.
                    val live = c.moving(i)
                    GlyphText(c.valueName(c.model.values[i]),
                        Face.BodyStrong, AppTheme.fs(11f),
                        if (live) AppColor.cinnabarHi else AppColor.moon3,
                        Modifier.alpha(if (c.isCurrent(i)) c.lineLabel.value else 1f))
                    if (live) GlyphText(
                        if (c.model.values[i] == 6) "×" else "○",
                        Face.BodyStrong, AppTheme.fs(16f), AppColor.cinnabarHi,
                        Modifier.offset(17.dp).size(17.dp, 20.dp).graphicsLayer {
                            // While the current line's label animates from 0, the mark grows from
                            // 42% and turns from −18° to upright. At 0.5 it is at 71% scale and
                            // −9°.
                            val mark = if (c.isCurrent(i)) c.lineLabel.value else 1f
                            scaleX = 0.42f + mark * 0.58f
                            scaleY = 0.42f + mark * 0.58f
                            rotationZ = -18f * (1f - mark)
                            alpha = mark
                            transformOrigin = TransformOrigin.Center
                        },
                        textAlign = TextAlign.Center)
                }
            }
        }
    }
}

private fun Modifier.onFormedLinesBoundsChanged(controller: CastController): Modifier = onGloballyPositioned {
    // Window bounds of the whole column, whose centre `FormedLines` uses as the origin for each
    // row's flight.
    controller.linesFrame = it.boundsInWindow()
}

private fun GraphicsLayerScope.formedLinesGraphicsLayer(
    unit: Float,
    scale: Float,
    baseY: Float,
    index: Int,
    controller: CastController,
) {
    translationX = unit * scale
    // `baseY` is in pixels while the index step is in dp converted to pixels. Both are then
    // multiplied by `scale`. The stage passes `baseY` 0 and `scale` 1.
    translationY = (baseY + ((index - 2.5f) * 7.880001f).dp.toPx()) * scale
    // Every stacked line on the stage shares one opacity from the controller.
    alpha = controller.gatherOpacity.value
}

private fun Modifier.formedLinesSemantics(
    formed: Boolean,
    controller: CastController,
    index: Int,
    model: AppModel,
): Modifier = semantics {
    contentDescription = if (formed) {
        "${controller.lineName(index)}，${controller.valueName(model.values[index])}"
    } else {
        "待成爻"
    }
}

private fun GraphicsLayerScope.stampScaleLayer(progress: Float) {
    // Squeezes more in width than height: progress 1 leaves 93.9% width and 97.8% height.
    scaleX = 1f - 0.0613333f * progress
    scaleY = 1f - 0.02222222f * progress
}

/** 戳印淡入与缩放（仅作用于当前爻） */
private fun GraphicsLayerScope.stampLayer(controller: CastController, index: Int) {
    // Older lines ignore the stamp animation and stay at full opacity and scale.
    alpha = if (controller.isCurrent(index)) controller.stampOpacity.value else 1f
    val s = if (controller.isCurrent(index)) controller.stampScale.value else 1f
    scaleX = s
    scaleY = s
}

/**
 * 单根爻线，含未落下的虚线占位。
 */
@Composable
private fun LineBar(
    controller: CastController,
    index: Int,
    modifier: Modifier,
) {
    val model = controller.model
    val progress = controller.gatherProgress.value
    val landed = index < controller.landed
    val lineOn = controller.moving(index)
    // The glow colour is null for lines not yet landed, which makes `drawLineSegment` skip the
    // glow. Moving lines use cinnabar only once their stamp has begun, or when they are no longer
    // current.
    val result = if (landed) {
        (if (lineOn && (!controller.isCurrent(index) || controller.stampOpacity.value > 0f)) {
            AppColor.cinnabarHi.copy(alpha = 0.40f)
        } else {
            AppColor.castLine.copy(alpha = 0.35f)
        })
    } else {
        null
    }
    // 光晕宽度：变爻随红光增宽，静爻按明暗主题取固定值
    val baseW = if (lineOn) {
        // A moving current line's glow widens from 8 up to 16 with the red glow. Still lines use 2
        // in the light theme and 10 in the dark one.
        8f + (if (controller.isCurrent(index)) controller.redGlow.value * 8f else 0f)
    } else if (AppColor.isLight) {
        2f
    } else {
        10f
    }
    // The glow shrinks away linearly as the gather progresses, so at progress 1 it is gone.
    val w = baseW * (1f - progress)
    Canvas(
        modifier = modifier.drawWithContent { drawContent() },
    ) {
        val h = size.height
        val width = size.width
        // Any index at or beyond `landed` or the value count gets the dashed outline.
        if (index >= controller.landed || index >= model.values.size) {
            // 雾金描边占位虚线
            drawRoundRect(
                color = AppColor.gold.copy(alpha = 0.22f),
                style = Stroke(
                    width = 1.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 4.dp.toPx())),
                ),
                cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
            )
            // Without a value there is nothing to read at this index, so drawing stops after the
            // placeholder.
            if (index >= model.values.size) return@Canvas
        }
        // A current line that has a value but has not landed yet still draws its ink over the
        // placeholder.
        if (!landed && !controller.isCurrent(index)) return@Canvas
        // During the gather, moving lines switch the whole body to flat cinnabar.
        val outer = lineOn && progress > 0f
        val ink1 = if (controller.isCurrent(index)) controller.inkFirst.value else 1f
        val ink2 = if (controller.isCurrent(index)) controller.inkSecond.value else 1f
        // The current line's two halves wipe in by their own ink fractions. Every other line is
        // drawn whole.
        val isYang = model.values[index] % 2 == 1
        if (isYang) {
            drawLineSegment(result, w, h, outer, 0f, width, ink1, this)
        } else {
            // Each yin half starts at 64 dp and narrows slightly as the gather progresses. On the
            // 150 dp bar at progress 0, this leaves a 22 dp gap between the halves.
            val segW = 64.dp.toPx() * (1f - 0.018554688f * progress)
            drawLineSegment(result, w, h, outer, 0f, segW, ink1, this)
            // The second half is right-aligned by starting at the bar width minus the segment
            // width.
            drawLineSegment(result, w, h, outer, width - segW, segW, ink2, this)
        }
    }
}

/** 单段横线：外层光晕 + 渐变线身，按 fraction 显现 */
private fun drawLineSegment(
    base: Color?,
    w: Float,
    h: Float,
    outer: Boolean,
    startX: Float,
    segW: Float,
    fraction: Float,
    scope: DrawScope,
) {
    with(scope) {
        // The glow extends w/3 past the left and top, and is 2w/3 wider and taller than the
        // revealed part. It sits centred around it at half the base alpha. For a moving line that
        // is 0.40 × 0.5 = 0.20.
        if (base != null && w > 0f) {
            drawRoundRect(
                color = base.copy(alpha = base.alpha * 0.5f),
                topLeft = Offset(startX - w / 3f, -w / 3f),
                size = Size(segW * fraction + w / 1.5f, h + w / 1.5f),
                cornerRadius = CornerRadius(w, w),
            )
        }
        val lineBrush = Brush.horizontalGradient(
            0f to if (outer) AppColor.cinnabar else AppColor.castLineHi,
            0.6f to if (outer) AppColor.cinnabar else AppColor.castLine,
            1.0f to if (outer) AppColor.cinnabar else AppColor.castLineHi,
            startX = startX,
            endX = startX + segW,
        )
        // 仅在 fraction 区间内显现（沿水平向右擦出）
        with(drawContext) {
            // The clip is pushed on the canvas and popped in `finally`, so it cannot leak into the
            // next segment. The draw size is restored with it.
            val saveSize = drawContext.size
            canvas.save()
            try {
                // The gradient spans the full segment but is clipped to its first `fraction`, so
                // the line wipes in from the left. A fraction of 0.5 shows the left half.
                transform.clipRect(
                    left = startX,
                    top = 0f,
                    right = startX + segW * fraction,
                    bottom = h,
                    clipOp = ClipOp.Intersect,
                )
                drawRoundRect(
                    brush = lineBrush,
                    topLeft = Offset(startX, 0f),
                    size = Size(segW, h),
                    cornerRadius = CornerRadius(2.dp.toPx(), 2.dp.toPx()),
                )
            } finally {
                canvas.restore()
                drawContext.size = saveSize
            }
        }
    }
}

// Fades in with the given progress; until settled, also slides down from 6dp above.
private fun GraphicsLayerScope.fadeSlideIn(progress: Float, settled: Boolean) {
    alpha = progress
    // Unless settled, the element starts 6 dp higher at progress 0, sits 3 dp higher at progress
    // 0.5, and rests at 0 once progress reaches 1.
    translationY = if (settled) 0f else Dp((1f - progress) * -6f).toPx()
}

// Leaves the cast screen only while no line has been cast yet.
private fun exitIfEmpty(model: AppModel, controller: CastController) {
    // With any cast line present the tap does nothing.
    if (model.values.isEmpty()) {
        controller.exit()
    }
}

// Shrinks by up to 12% around the top centre.
private fun GraphicsLayerScope.shrinkFromTop(progress: Float) {
    // The origin at the top centre keeps the top edge fixed, so the stage shrinks towards its own
    // top. Progress 1 gives scale 0.88.
    val scale = 1f - progress * 0.12f
    scaleX = scale
    scaleY = scale
    transformOrigin = TransformOrigin(0.5f, 0f)
}

private fun saveCast(controller: CastController) {
    controller.save()
}

private fun scrollOffset(state: ScrollState): Int = state.value

private fun GraphicsLayerScope.fade(progress: Float) {
    alpha = progress
}

// Sound toggle before the first line is cast, line counter afterwards.
@Composable
private fun CastHeaderEnd(model: AppModel, controller: CastController) {
    // The header switches on whether any line value exists. The sound button fades with the idle
    // prompt, and the counter fades with the formed lines.
    if (model.values.isEmpty()) {
        Box(Modifier.alpha(controller.idleOpacity.value)) {
            CircleIconButton(
                if (model.settings.soundOn) "chime" else "muted",
                if (model.settings.soundOn) "\u5173\u95ed\u97f3\u6548" else "\u5f00\u542f\u97f3\u6548",
                tag = "cast-sound",
                enabled = !controller.sinking,
                onClick = { toggleSound(model) },
            )
        }
    } else {
        GlyphText(
            "${model.values.size}/6",
            Face.Title,
            AppTheme.fs(14f),
            AppColor.gold,
            Modifier
                .alpha(controller.linesOpacity.value)
                .testTag("cast-count"),
        )
    }
}

private fun toggleSound(model: AppModel) {
    // Flips only the sound flag on a copy of the current settings.
    model.updateSettings { it.copy(soundOn = !it.soundOn) }
}

private fun endSink(controller: CastController, animator: SinkInkAnimator) {
    // Finishes the sink in the controller before stopping the animator.
    controller.finishSink()
    animator.stop()
}
