/*
 * Provides shared Compose building blocks for this UI: angled gradient brushes, modifiers for
 * touch, semantics and layout, press-animated buttons, gradient text, a section heading and two
 * looping wait indicators. Each button or inkTap gets a contact from rememberButtonContact, and
 * that contact's pressed flag feeds pressProgress. pressProgress returns an animated 0..1 value
 * that drives scale, alpha, a dark shade and shadow size. A control is disabled whenever its own
 * flag is false or AppLifecycle.windowActive is false. Gradient fills are rebuilt from the drawn
 * size at draw time, so they always span the element's current bounds.
 */
package com.dorbevia.liuyao.ui.common

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.EaseOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppFontSize
import com.dorbevia.liuyao.theme.AppGoldButton
import com.dorbevia.liuyao.theme.AppGradient
import com.dorbevia.liuyao.theme.AppIconButton
import com.dorbevia.liuyao.theme.AppLetterSpacing
import com.dorbevia.liuyao.theme.AppPressFeedback
import com.dorbevia.liuyao.theme.AppRadius
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.theme.glyphRuns
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Calls angledBrush with AppGradient.goldAngle; callers can override only the colour stops, not
 * the angle.
 */
internal fun goldBrush(
    size: Size,
    stops: Array<Pair<Float, Color>> = AppGradient.goldStops
): Brush = angledBrush(size, AppGradient.goldAngle, stops)

/**
 * Builds a linear gradient through the centre at a CSS-like angle: 0 points up and larger angles
 * turn clockwise. For example, 90 runs left to right and 180 runs top to bottom. The end points
 * sit so that the first and last stops touch the farthest corners.
 */
private fun angledBrush(
    size: Size,
    degrees: Float,
    stops: Array<Pair<Float, Color>>
): Brush {
    // Subtracting 90 turns the trigonometric 0 (pointing right) into pointing up. For example, 90
    // degrees gives angle 0, so dx = 1 and dy = 0.
    val angle = Math.toRadians((degrees - 90f).toDouble())
    val dx = cos(angle).toFloat()
    val dy = sin(angle).toFloat()
    // Half the length of the box projected onto the direction. For a 100x50 box at 135 degrees, dx
    // = dy ≈ 0.707, so half ≈ (70.7 + 35.4) / 2 ≈ 53.
    val half = (abs(size.width * dx) + abs(size.height * dy)) / 2f
    val center = Offset(size.width / 2f, size.height / 2f)
    return Brush.linearGradient(
        *stops,
        start = center - Offset(dx * half, dy * half),
        end = center + Offset(dx * half, dy * half)
    )
}

/**
 * Sets only the description of this node; mergeDescendants = false keeps child nodes separate in
 * the accessibility tree.
 */
internal fun Modifier.fieldLabel(label: String): Modifier =
    semantics(mergeDescendants = false) { contentDescription = label }

/**
 * 消费触点，底层按钮收不到事件。
 */
internal fun Modifier.blockTouches(): Modifier =
    pointerInput(Unit) {
        // The loop runs until the pointer-input coroutine is cancelled, which happens when the
        // modifier leaves composition or its key changes.
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // Changes that are already consumed are left alone; every other change is consumed
                // in the Main pass.
                event.changes.forEach { if (!it.isConsumed) it.consume() }
            }
        }
    }

/**
 * 水平两侧各外扩 amount 测量并放置内容，自身占位宽度不变。
 */
internal fun Modifier.horizontalOutset(amount: Dp): Modifier =
    layout { measurable, constraints ->
        val total = (amount * 2f).roundToPx()
        // Widens both width bounds by the two-sided outset. An unbounded max is left as it is,
        // because adding to the infinity value would overflow.
        val placeable = measurable.measure(
            constraints.copy(
                minWidth = constraints.minWidth + total,
                maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth + total else constraints.maxWidth
            )
        )
        // Reports the width without the outset, so siblings lay out as if nothing were wider.
        // Shifting the content left by one outset makes it spill equally on both sides; for
        // example, amount 8dp at density 2 measures up to 332px inside a 300px slot and places it
        // at x = -16.
        layout(max(placeable.width - total, 0), placeable.height) {
            placeable.place(-amount.roundToPx(), 0)
        }
    }

/** 清空语义，纹理元素不进入无障碍树 */
internal fun Modifier.placeholderSemantics(): Modifier = clearAndSetSemantics {}

/**
 * The selected flag and the description suffix move together; an unselected item reads only the
 * bare label.
 */
internal fun Modifier.choiceState(label: String, selected: Boolean): Modifier =
    semantics(mergeDescendants = false) {
        this.selected = selected
        contentDescription = if (selected) "$label，已选中" else label
    }

/** 按下反馈：透明度降至 0.78、轻微缩小；时长经 Motion 换算，窗口失活时停用 */
internal fun Modifier.inkTap(
    enabled: Boolean,
    label: String?,
    role: Role,
    onClick: () -> Unit
): Modifier = composed {
    // Each call site gets its own remembered state, because this runs inside composed.
    val reduceMotion = LocalButtonReduceMotion.current
    // A window that is not active disables the contact and also stops the press animation from
    // targeting 1.
    val activityEnabled = enabled && AppLifecycle.windowActive
    val contact = rememberButtonContact(activityEnabled)
    // Keeps the click lambda inside contact.modifier pointing at the newest onClick without
    // rebuilding the contact modifier.
    val currentOnClick = rememberUpdatedState(onClick)
    val press = pressProgress(contact, activityEnabled, reduceMotion)
    val contactModifier = then(
        contact.modifier(activityEnabled, reduceMotion, role, label) {
            currentOnClick.value()
        }
    )
    // 交互进度在绘制期读取：只重画本按钮，不让触点或动画倒灌整页重组。
    contactModifier.graphicsLayer {
        // At full press, alpha becomes 0.78 and scale 0.97. With reduceMotion only the alpha dims
        // and the size stays fixed.
        alpha = 1f - press.value * 0.22f
        val scale = if (reduceMotion) 1f else 1f - press.value * 0.03f
        scaleX = scale
        scaleY = scale
    }
}

/** 统一外层触觉，角色为按钮 */
internal fun Modifier.tap(enabled: Boolean = true, label: String? = null, onClick: () -> Unit): Modifier =
    inkTap(enabled, label, Role.Button, onClick)

/** 无按下反馈与指示效果的点击 */
internal fun Modifier.plainTap(
    enabled: Boolean = true,
    label: String? = null,
    onClick: () -> Unit
): Modifier = clickable(
    interactionSource = null,
    indication = null,
    enabled = enabled,
    onClickLabel = label,
    role = Role.Button,
    onClick = onClick
)

/** 0→1 是压下、1→0 是回落；减少动效直接采用终态 */
@Composable
internal fun pressProgress(
    contact: ButtonContact,
    enabled: Boolean,
    reduced: Boolean
): State<Float> = animateFloatAsState(
    targetValue = if (contact.pressed && enabled) 1f else 0f,
    animationSpec = tween(
        durationMillis = when {
            // Zero duration makes the value jump straight to 0 or 1.
            reduced -> 0
            // Press-in uses the short 60 base and release uses 180, both passed through Motion.ms.
            // If a control is disabled while held, the target drops to 0 and it animates back.
            contact.pressed && enabled -> Motion.ms(60)
            else -> Motion.ms(180)
        },
        easing = EaseOut
    ),
    label = "button-press"
)

/** 主行动按钮：渐变金填色、云纹点缀、按下时投影收敛；封印样式为朱砂填色 */
@Composable
fun GoldButton(
    text: String,
    modifier: Modifier = Modifier,
    spacing: Float = AppLetterSpacing.button,
    active: Boolean = true,
    seal: Boolean = false,
    cloud: Boolean = true,
    testTag: String = "",
    reduceMotion: Boolean = false,
    onClick: () -> Unit
) {
    // Height grows with the font scale but never shrinks below the base height, because of
    // maxOf(1f, scale).
    val scale = AppTheme.fontScale()
    val activityEnabled = active && AppLifecycle.windowActive
    val contact = rememberButtonContact(activityEnabled)
    val currentOnClick = rememberUpdatedState(onClick)
    val shape = if (seal) RoundedCornerShape(AppRadius.seal) else CircleShape
    val press = pressProgress(contact, activityEnabled, reduceMotion)
    val pressScale = if (reduceMotion) 1f else 1f - press.value * 0.03f
    // An inactive button in the light theme gets a flat ink2 background, moon3 text and no cloud,
    // at full opacity. In the dark theme an inactive button keeps its fill and fades to
    // inactiveOpacity instead.
    val unavailableInLight = AppColor.isLight && !active
    val contactModifier = modifier
        .fillMaxWidth()
        .height(AppSize.primaryButtonHeight * maxOf(1f, scale))
        .then(contact.modifier(activityEnabled, reduceMotion, Role.Button, text) {
            currentOnClick.value()
        })
        .then(if (testTag.isNotEmpty()) Modifier.testTag(testTag) else Modifier)
    // The outer box carries the hit area and does not scale. Only the inner box shrinks on press,
    // so the touch target stays the same size.
    Box(contentAlignment = Alignment.TopStart, modifier = contactModifier) {
        // At full press the shadow radius goes from 18dp to 7dp and the offset from 6dp to 2dp.
        // Inactive buttons get alpha 0, so softShadow draws nothing.
        Box(
            contentAlignment = Alignment.CenterEnd,
            modifier = Modifier
                .matchParentSize()
                .scale(pressScale)
                .alpha(if (!active && !unavailableInLight) AppGoldButton.inactiveOpacity else 1f)
                .softShadow(
                    color = (if (seal) AppColor.cinnabar else AppColor.accent)
                        .copy(alpha = if (active) AppGoldButton.shadowAlpha - press.value * AppGoldButton.shadowPressedDelta else 0f),
                    radius = 18.dp - 11.dp * press.value,
                    offsetY = 6.dp - 4.dp * press.value,
                    shape = shape
                )
                .clip(shape)
                .then(
                    if (unavailableInLight) Modifier.background(AppColor.ink2)
                    else Modifier.drawGoldFill(seal)
                )
        ) {
            // The cloud ornament is drawn only on the gold style while the button is usable.
            if (cloud && !seal && !unavailableInLight) {
                Canvas(
                    modifier = Modifier
                        .size(AppGoldButton.cloudWidth, AppGoldButton.cloudHeight)
                        .offset(AppGoldButton.cloudOffsetX, AppGoldButton.cloudOffsetY)
                        .alpha(AppGoldButton.cloudOpacity)
                ) {
                    // The cloud path is designed on a width of 120, so it is scaled by the canvas
                    // width divided by 120.
                    drawPath(
                        path = goldCloudPath(size.width / 120f),
                        color = AppColor.onAccent,
                        style = Stroke(width = 1.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }
            // 按下时填色变深。
            Box(Modifier.fillMaxSize().background(AppColor.black.copy(alpha = press.value * AppPressFeedback.primaryShade)))
            // Text containing "回" uses the BodyStrong face; any other text uses Title.
            GlyphText(
                text,
                if (text.contains("回")) Face.BodyStrong else Face.Title,
                AppTheme.fs(AppFontSize.button),
                if (unavailableInLight) AppColor.moon3
                else if (seal) AppColor.silk
                else AppColor.onAccent,
                modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                letterSpacing = AppTheme.fs(AppDecor.track(spacing)),
                textAlign = TextAlign.Center
            )
        }
    }
}

/** 圆形主按钮：金辉填色、置中图标（无则文字），可选顶部叶饰 */
@Composable
fun RoundGoldButton(
    modifier: Modifier = Modifier,
    text: String = "",
    glyph: String = "",
    side: Dp = AppSize.primaryButtonHeight,
    iconSize: Dp = 17.dp,
    active: Boolean = true,
    label: String = "",
    tag: String = "",
    leaf: Boolean = false,
    reduceMotion: Boolean = false,
    onClick: () -> Unit
) {
    val activityEnabled = active && AppLifecycle.windowActive
    val contact = rememberButtonContact(activityEnabled)
    val currentOnClick = rememberUpdatedState(onClick)
    val press = pressProgress(contact, activityEnabled, reduceMotion)
    // Shadow sizes scale with the ratio of side to the default height. For example, half the
    // default side gives a resting radius of 12dp and an offset of 5dp.
    val unit = side / AppSize.primaryButtonHeight
    // Round buttons shrink by 6% at full press, twice the 3% used by GoldButton.
    val pressScale = if (reduceMotion) 1f else 1f - press.value * 0.06f
    // An empty label falls back to the visible text, both for the click label and for
    // contentDescription.
    val semanticLabel = if (label.isEmpty()) text else label
    val contactModifier = Modifier
        .size(side)
        .then(contact.modifier(activityEnabled, reduceMotion, Role.Button, semanticLabel) {
            currentOnClick.value()
        })
        .semantics(mergeDescendants = false) { contentDescription = label.ifEmpty { text } }
        .then(if (tag.isNotEmpty()) Modifier.testTag(tag) else Modifier)
    // The caller's modifier runs before the size and contact modifiers.
    Box(modifier = modifier.then(contactModifier), contentAlignment = Alignment.Center) {
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier
                .matchParentSize()
                .scale(pressScale)
                .alpha(if (!active) 0.50f else 1f)
        ) {
            // Shadow, clip and fill sit on their own inner box. The leaf is a sibling in the
            // scaled box, so it shrinks and fades with the button but is not clipped to the
            // circle.
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .matchParentSize()
                    .softShadow(
                        color = AppColor.accent.copy(alpha = if (active) 0.22f - press.value * 0.06f else 0f),
                        radius = ((24f - 17f * press.value) * unit).dp,
                        offsetY = ((10f - 8f * press.value) * unit).dp,
                        shape = CircleShape
                    )
                    .clip(CircleShape)
                    .drawGoldFill(false)
            ) {
                // This overlay darkens the fill in step with press progress.
                Box(Modifier.fillMaxSize().background(AppColor.black.copy(alpha = press.value * AppPressFeedback.roundShade)))
                // An icon takes precedence; the text is shown only when glyph is empty.
                if (glyph.isNotEmpty()) {
                    ActionGlyph(glyph, iconSize, AppColor.onAccent, AppIconButton.glyphStroke)
                } else {
                    GlyphText(text, Face.Title, AppTheme.fs(AppFontSize.fab), AppColor.onAccent)
                }
            }
            if (leaf) {
                // The path string is parsed once and reused across recompositions.
                val leafPath = remember {
                    PathParser().parsePathString("M2 16C4.5 5.4 11.2 0.8 22 2C19.5 12.6 12.8 17.2 2 16Z").toPath()
                }
                // The negative y offset lifts the leaf above the circle's top edge.
                Canvas(modifier = Modifier.align(Alignment.TopCenter).offset(4.dp, (-14).dp).size(17.dp, 12.75.dp)) {
                    // 叶形路径以 24 宽为基准缩放
                    val k = size.width / 24f
                    withTransform({ scale(k, k, Offset.Zero) }) {
                        drawPath(
                            path = leafPath,
                            color = AppColor.moon
                        )
                    }
                }
            }
        }
    }
}

/** 金辉填色：强调渐变；封印面为实朱砂 */
internal fun Modifier.drawGoldFill(seal: Boolean): Modifier = drawBehind {
    // The non-seal fill uses the accent angle and stops, not goldBrush's gold stops.
    if (seal) drawRect(color = AppColor.cinnabar)
    else drawRect(brush = angledBrush(size, AppGradient.accentAngle, AppGradient.accentStops))
}

/** 柔和投影；颜色全透明时不绘制 */
internal fun Modifier.softShadow(
    color: Color, radius: Dp, offsetY: Dp, shape: Shape
): Modifier {
    // Skipping a fully transparent colour avoids adding a shadow layer at all.
    if (color.alpha <= 0f) return this
    // The Shadow receives half of the radius value that callers pass in.
    return dropShadow(
        shape = shape,
        shadow = Shadow(
            radius = radius / 2f,
            color = color,
            offset = DpOffset(0.dp, offsetY)
        )
    )
}

/** 顶部安全距：不低于 AppSpace.topSafe，且让出状态栏 */
@Composable
fun topSafe(gap: Dp = 8.dp): Dp =
    maxOf(AppSpace.topSafe, WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + gap)

/** 金钮云纹（宽 120 基准，按 k 缩放） */
internal fun goldCloudPath(k: Float): Path = Path().apply {
    // Draws three separate wavy strands at y = 22, 28 and 14 on the 120-wide grid. Each strand
    // starts at x = 0 with two curves reaching x = 100.
    for (baseY in floatArrayOf(22f, 28f, 14f)) {
        moveTo(0f, baseY * k)
        cubicTo(20f * k, (baseY - 10f) * k, 30f * k, (baseY + 10f) * k, 50f * k, baseY * k)
        cubicTo(70f * k, (baseY - 10f) * k, 80f * k, (baseY - 10f) * k, 100f * k, baseY * k)
        // The middle strand stops at x = 100; the other two get a third curve out to x = 120.
        if (baseY != 28f) cubicTo(120f * k, (baseY + 10f) * k, 115f * k, (baseY + 8f) * k, 120f * k, baseY * k)
    }
}

/**
 * A fixed-size ring button with a centred glyph. The fill sits behind a 1dp border, and press
 * feedback comes from tap.
 */
@Composable
fun CircleIconButton(
    glyph: String,
    label: String,
    modifier: Modifier = Modifier,
    tag: String = "",
    borderColor: Color = AppColor.edge(0.28f),
    fill: Color = Color.Transparent,
    enabled: Boolean = true,
    tint: Color = AppColor.glyph,
    onClick: () -> Unit
) {
    // contentDescription is set again after tap, so the label is spoken even when it is also the
    // click label.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(AppSize.iconButton)
            .background(fill, CircleShape)
            .border(1.dp, borderColor, CircleShape)
            .tap(enabled, label, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = label }
            .then(if (tag.isNotEmpty()) Modifier.testTag(tag) else Modifier)
    ) {
        ActionGlyph(glyph, AppIconButton.glyph, tint, AppIconButton.glyphStroke)
    }
}

/** 金辉大字：金色渐变着字 */
@Composable
fun GoldText(
    text: String,
    size: Float,
    face: Face = Face.Display,
    spacing: Float = 6f,
    lineHeightRatio: Float = 0f,
    modifier: Modifier = Modifier
) {
    // Holds the last measured text size, which the brush is built from. It starts at 1x1, so the
    // first frame uses a tiny gradient until onSizeChanged triggers a recomposition.
    var brushSize by remember { mutableStateOf(Size(1f, 1f)) }
    // A ratio of zero or less leaves line height to the text style.
    val lineHeight = if (lineHeightRatio > 0f) AppTheme.fs(size * lineHeightRatio) else TextUnit.Unspecified
    val goldStyle = appTextStyle(face, AppTheme.fs(size), AppColor.gold, AppTheme.fs(spacing), lineHeight)
        .copy(brush = goldBrush(brushSize))
    BasicText(
        text = glyphRuns(text, face),
        style = goldStyle,
        modifier = modifier.onSizeChanged {
            // Each side is clamped to at least 1px so the gradient end points never coincide.
            brushSize = Size(it.width.toFloat().coerceAtLeast(1f), it.height.toFloat().coerceAtLeast(1f))
        }
    )
}

/** 区段抬头：纹样 + 标题 + 渐隐细线 */
@Composable
fun SectionHeading(title: String, aside: String = "", modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The ornament is drawn on a 14-unit grid scaled to the canvas. It consists of three
        // nested open strokes.
        Canvas(modifier = Modifier.size(14.dp)) {
            val k = size.width / 14f
            val radical = Path().apply {
                moveTo(3f * k, 11f * k); lineTo(3f * k, 3f * k); lineTo(11f * k, 3f * k); lineTo(11f * k, 11f * k)
                moveTo(6f * k, 11f * k); lineTo(6f * k, 6f * k); lineTo(11f * k, 6f * k)
                moveTo(9f * k, 11f * k); lineTo(9f * k, 9f * k)
            }
            drawPath(
                path = radical,
                color = AppColor.accentText,
                style = Stroke(width = 1.2f * k, cap = StrokeCap.Round)
            )
        }
        GlyphText(
            title,
            Face.uiTitle,
            AppTheme.fs(14f),
            AppColor.accentText,
            letterSpacing = AppTheme.fs(AppDecor.track(3f))
        )
        // The rule takes all width left over after the icon, title and aside, and fades from edge
        // colour to transparent.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(Brush.horizontalGradient(listOf(AppColor.edge(0.40f), Color.Transparent)))
        )
        // The aside is shown only when it is not empty.
        if (aside.isNotEmpty()) GlyphText(aside, Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
    }
}

/** 等待墨滴：激活时滴落→涟漪扩散循环（一周 1800ms）；未激活时静止显示 */
@Composable
fun WaitingInk(active: Boolean, size: Dp) {
    // The transition exists only while active; when inactive, progress is null and the canvas
    // draws a still dot. One 1800-unit cycle runs: a drop falls for 0–300, the dot fades while the
    // ripple appears for 300–380, the ripple spreads for 380–1600, then nothing moves until 1800.
    val progress = if (active) {
        rememberInfiniteTransition(label = "waiting-ink").animateFloat(
            initialValue = 0f, targetValue = 1800f,
            animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing)), label = "drop-and-ripple"
        )
    } else null
    val gold = AppColor.gold
    Canvas(modifier = Modifier.size(size)) {
        val value = progress?.value ?: 0f
        val drop = (value / 300f).coerceIn(0f, 1f)
        val ripple = ((value - 300f) / 80f).coerceIn(0f, 1f)
        val spread = ((value - 380f) / 1220f).coerceIn(0f, 1f)
        // The drop starts 10dp above centre and eases down as drop squared grows, landing on
        // centre when drop reaches 1.
        val offsetY = if (active) -Dp(10f).toPx() * (1f - drop * drop) else 0f
        drawCircle(
            color = gold,
            radius = Dp(2.5f).toPx(),
            center = center + Offset(0f, offsetY),
            alpha = if (active) (1f - ripple) * (0.8f * drop) else 0.8f
        )
        // The ring is drawn only between value 300 and 1600. For example, at 990: spread = 0.5,
        // eased = 3.625, so the radius is 14.5dp and alpha is 0.3.
        if (active && ripple > 0f && spread < 1f) {
            val remaining = 1f - spread
            // Maps spread 0→1 to a growth factor of 1→4 with a cubic ease-out.
            val eased = (1f - remaining * remaining * remaining) * 3f + 1f
            drawCircle(
                color = gold,
                radius = Dp(4f).toPx() * eased,
                alpha = 0.6f * ripple * remaining,
                style = Stroke(Dp(0.6f).toPx() * eased)
            )
        }
    }
}

/** 规格动效的标准转圈 */
@Composable
fun Spinner(size: Dp, color: Color, stroke: Dp = 1.5.dp) {
    val transition = rememberInfiniteTransition(label = "spinner")
    val angle by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)), label = "angle"
    )
    // The angle is read inside the graphicsLayer block, so each frame only rotates the layer
    // instead of recomposing or redrawing the arc.
    Canvas(modifier = Modifier.size(size).graphicsLayer { rotationZ = angle }) {
        // A 270-degree sweep leaves a quarter gap that makes the rotation visible.
        drawArc(color = color, startAngle = 0f, sweepAngle = 270f, useCenter = false, style = Stroke(stroke.toPx(), cap = StrokeCap.Round))
    }
}

/** 底缘单线；浅色主题线宽 1px，深色主题 1dp */
internal fun Modifier.bottomRule(alpha: Float): Modifier = drawBehind {
    // In the light theme the line is one physical pixel wide; in the dark theme it is 1dp.
    val stroke = if (!AppColor.isLight) Dp(1f).toPx() else 1f
    // Moving the line up by half the stroke width keeps the whole line inside the bounds.
    val y = size.height - stroke / 2f
    drawLine(AppColor.rule(alpha), Offset(0f, y), Offset(size.width, y), strokeWidth = stroke)
}
