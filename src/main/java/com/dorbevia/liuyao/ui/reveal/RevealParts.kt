/*
 * Compose pieces for a hexagram reveal screen: a canvas glyph of six lines, two vertical text
 * layouts, a silk-paper surface with a drawn frame, an artwork card, and a press-to-read seal
 * button. HexagramGlyph turns line values into bars, VerticalClassic splits text into
 * right-to-left columns, and VerticalRoman rotates one line of text into a narrow strip. SilkPaper
 * paints a gradient and hatching behind its content and then calls silkFrame on top of it.
 * ReadingSeal keeps a stamping flag, one running Job and an expansion Animatable. A tap plays the
 * stamp and then runs the action, and cancelSeal resets all three when the window goes inactive or
 * the device goes offline.
 */
package com.dorbevia.liuyao.ui.reveal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.pressProgress
import com.dorbevia.liuyao.ui.common.rememberButtonContact
import com.dorbevia.liuyao.ui.common.softShadow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.sqrt

/**
 * Canvas height is n lines plus n−1 row gaps, so six values with the defaults give 6·4 + 5·4 =
 * 44dp. For an empty list the coerced gap term keeps the height at 0 rather than negative.
 */
@Composable
fun HexagramGlyph(
    values: List<Int>,
    modifier: Modifier = Modifier,
    width: Dp = 36.dp,
    lineHeight: Dp = 4.dp,
    gap: Dp = 6.dp,
    rowGap: Dp = 4.dp,
    color: Color = AppColor.gold,
    movingColor: Color = AppColor.cinnabar,
) {
    Canvas(
        modifier
            .size(width, values.size * lineHeight + (values.size - 1).coerceAtLeast(0) * rowGap)
            .semantics { contentDescription = "六爻卦象" },
    ) {
        // Reversing the list puts the first value at the bottom row and the last value at the top
        // (i = 0).
        values.reversed().forEachIndexed { i, value ->
            val top = i * (lineHeight + rowGap)
            // Values 6 and 9 take movingColor. Every other value takes the base color.
            val c = if (value == 6 || value == 9) movingColor else color
            // Odd values draw one solid bar. All other values draw two halves separated by gap.
            if (value % 2 == 1) {
                drawRect(c, Offset(0f, top.toPx()), Size(width.toPx(), lineHeight.toPx()))
            } else {
                // Each half gets the width minus the gap, split in two. With the defaults (36dp,
                // 6dp gap) that is 15dp each, and the right half starts at 21dp.
                val segment = (width.toPx() - gap.toPx()) / 2f
                drawRect(c, Offset(0f, top.toPx()), Size(segment, lineHeight.toPx()))
                drawRect(c, Offset(segment + gap.toPx(), top.toPx()), Size(segment, lineHeight.toPx()))
            }
        }
    }
}

@Composable
fun VerticalClassic(
    text: String,
    size: Float = 14f,
    rows: Int = 11,
    maxColumns: Int = 2,
    color: Color = AppColor.silkInk,
    modifier: Modifier = Modifier,
) {
    // 每列 rows 字；列首避开标点，超出 maxColumns 列时末尾以省略号截断，列序从右到左
    val columns = remember(text, rows, maxColumns) {
        // Splitting by code point keeps surrogate pairs together as one glyph per cell.
        val chars = text.codePoints().toArray().map { String(Character.toChars(it)) }
        buildList {
            var index = 0
            // Each pass emits one column of at most rows glyphs. The loop ends when the text runs
            // out or maxColumns columns exist.
            while (index < chars.size && this.size < maxColumns) {
                var next = minOf(index + rows, chars.size)
                // On the last allowed column with text still left, one glyph is dropped to make
                // room for the ellipsis, so the column still holds rows entries. Example with rows
                // 11, maxColumns 2 and 30 chars: the first column is 0..10, and the second is
                // 11..20 plus "…".
                if (this.size == maxColumns - 1 && next < chars.size) {
                    next--
                    add(chars.subList(index, next) + "…")
                    break
                }
                // If the glyph that would open the next column is one of these punctuation marks,
                // this column ends one glyph early, so the mark follows a character instead of
                // leading. The next > index + 1 test keeps at least one glyph in this column. The
                // check runs after the ellipsis branch, so it never applies there.
                if (next < chars.size && "，。；：、！？」』）".contains(chars[next]) && next > index + 1) next--
                add(chars.subList(index, next))
                index = next
            }
        }.reversed()
    }
    // The whole original text is the Row's description, so assistive tools read it once rather
    // than glyph by glyph.
    Row(
        modifier.semantics { contentDescription = text },
        horizontalArrangement = Arrangement.spacedBy((size * 0.9f).dp),
        verticalAlignment = Alignment.Top,
    ) {
        columns.forEach { column ->
            Column(verticalArrangement = Arrangement.spacedBy((if (size <= 11f) 1f else 3f).dp)) {
                column.forEach { glyph ->
                    Box(Modifier.size(width = (size * 1.1f).dp, height = size.dp), contentAlignment = Alignment.Center) {
                        GlyphText(
                            verticalGlyph(glyph),
                            Face.Body,
                            AppTheme.fs(size),
                            color,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 竖排时把逗号、句号、冒号、分号、顿号、感叹号、问号和省略号换成竖排字形。
 */
private fun verticalGlyph(c: String): String = when (c) {
    "，" -> "︐"
    "。" -> "︒"
    "：" -> "︓"
    "；" -> "︔"
    "、" -> "︑"
    "！" -> "︕"
    "？" -> "︖"
    "…" -> "︙"
    else -> c
}

/**
 * Lays the text out horizontally in a length × 1.4·size box, then rotates it into a vertical strip
 * of the same dimensions swapped. With the defaults the strip is 15.4dp wide and 216dp tall.
 */
@Composable
fun VerticalRoman(
    text: String,
    modifier: Modifier = Modifier,
    size: Float = 11f,
    spacing: Float = 4f,
    length: Dp = 216.dp,
) {
    val transverseWidth = (size * 1.4f).dp
    val transverseHeight = (size * 1.4f).dp

    Box(
        modifier
            .size(transverseHeight, length),
        contentAlignment = Alignment.TopStart,
    ) {
        // The unbounded wrapContentSize lets requiredSize make the inner box as wide as length,
        // even though the parent is only the strip's width.
        Box(
            Modifier
                .wrapContentSize(Alignment.TopStart, unbounded = true)
                .requiredSize(width = length, height = transverseWidth)
                .graphicsLayer {
                    // Rotating 90° about the top-left corner swings the content to the left of x =
                    // 0. Shifting it right by the strip's thickness brings it back inside the
                    // parent.
                    transformOrigin = TransformOrigin(0f, 0f)
                    rotationZ = 90f
                    translationX = transverseHeight.toPx()
                },
            contentAlignment = Alignment.TopStart,
        ) {
            GlyphText(
                text,
                Face.BodyStrong,
                AppTheme.fs(size),
                SILK_LABEL,
                letterSpacing = AppTheme.fs(spacing),
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/**
 * Label color used by VerticalRoman.
 */
val SILK_LABEL: Color = AppColor.silkGold

val SILK_XIANG: Color = AppColor.silkInk2

// 在 dp 坐标系中绘制内外两道边线与四角的折线纹
private fun DrawScope.silkFrame(
    back: Boolean,
    alpha: Float,
    outer: Float = 10f,
    inner: Float = 14f,
    arm: Float = 22f,
) {
    // Width and height are converted to dp because the canvas is later scaled by density, so every
    // coordinate and the 1f stroke below are in dp.
    val w = size.width / density
    val h = size.height / density
    // Corners are numbered 0–3. Even values measure from the left and odd from the right, and
    // values below 2 measure from the top, others from the bottom.
    fun x(corner: Int, depth: Float): Float = if (corner % 2 == 0) depth else w - depth
    fun y(corner: Int, depth: Float): Float = if (corner < 2) depth else h - depth
    // With the defaults (outer 10, arm 22), drop = 6 and radius = 30. The straight edges therefore
    // stop 30dp short of each corner, leaving room for the corner ornaments.
    val drop = outer - arm * 4f / 22f
    val radius = drop + arm * 24f / 22f

    val outerFrame = Path()
    repeat(4) { corner ->
        for (j in 0..3) {
            // Each corner gets four nested L shapes at depths 10, 14, 18 and 22 with the defaults.
            // Each runs from depth 26 along one axis to its corner point and back out to 26 along
            // the other.
            val depth = outer + j * arm * 4f / 22f
            val gap = drop + arm * 20f / 22f
            outerFrame.moveTo(x(corner, depth), y(corner, gap))
            outerFrame.lineTo(x(corner, depth), y(corner, depth))
            outerFrame.lineTo(x(corner, gap), y(corner, depth))
        }
    }
    // The back face uses gold (silkGold in the light theme) at half alpha. The front uses full
    // cinnabar.
    val outline = if (back) {
        (if (AppColor.isLight) AppColor.silkGold else AppColor.gold).copy(alpha = 0.50f)
    } else {
        AppColor.cinnabar
    }
    // The inner line uses the same hue as the outline but is fainter: 0.36 alpha on the back and
    // 0.72 on the front.
    val detail = if (back) {
        if (AppColor.isLight) AppColor.silkGold else AppColor.gold
    } else {
        AppColor.cinnabar
    }.copy(alpha = if (back) 0.36f else 0.72f)

    // save/scale makes paths and stroke widths dp-based. restore pops the scale so later drawing
    // in this scope is unaffected.
    drawContext.canvas.save()
    drawContext.canvas.scale(density, density)
    // Builds four separate straight edges inset by inset, each ending radius away from the
    // corners.
    fun rounded(inset: Float): Path = Path().apply {
        moveTo(radius, inset); lineTo(w - radius, inset)
        moveTo(radius, h - inset); lineTo(w - radius, h - inset)
        moveTo(inset, radius); lineTo(inset, h - radius)
        moveTo(w - inset, radius); lineTo(w - inset, h - radius)
    }
    drawPath(rounded(outer), outline, alpha = alpha, style = Stroke(1f))
    drawPath(rounded(inner), detail, alpha = alpha, style = Stroke(1f))
    drawPath(outerFrame, outline, alpha = alpha, style = Stroke(1f))
    drawContext.canvas.restore()
}

/**
 * Draw order is clip, then the light-theme hairline border, then gradient and hatching behind,
 * then content, then silkFrame over the content. frameOpacity and the inset values pass straight
 * through to silkFrame.
 */
@Composable
fun SilkPaper(
    back: Boolean,
    modifier: Modifier = Modifier,
    frameOpacity: Float = 1f,
    outerInset: Float = 10f,
    innerInset: Float = 14f,
    cornerSize: Float = 22f,
    content: @Composable BoxScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .then(
                if (AppColor.isLight) {
                    Modifier.border(
                        Dp.Hairline,
                        AppColor.silkGold.copy(alpha = 0.16f),
                        RoundedCornerShape(8.dp),
                    )
                } else {
                    Modifier
                },
            )
            .drawBehind {
                drawRect(
                    Brush.verticalGradient(
                        if (back && !AppColor.isLight) {
                            listOf(AppColor.ink3, AppColor.ink2)
                        } else {
                            listOf(AppColor.silkHi, AppColor.silkLo)
                        },
                    ),
                )
                // Hatching is skipped only for the back face in the dark theme.
                if (!back || AppColor.isLight) {
                    // Lines run at 45° and repeat every 3√2 ≈ 4.24dp horizontally, which gives 3dp
                    // of perpendicular spacing. Starting at −height lets lines that begin left of
                    // the box still cover its lower-left corner. The stroke width of density px is
                    // 1dp.
                    val period = (3.0 * sqrt(2.0)).toFloat() * density
                    var offset = -size.height
                    val color = AppColor.silkInk.copy(alpha = 0.025f)
                    while (offset <= size.width) {
                        drawLine(
                            color,
                            Offset(offset, 0f),
                            Offset(offset + size.height, size.height),
                            density,
                        )
                        offset += period
                    }
                }
            }
            .drawWithContent {
                // The content is drawn first, so the frame always lies on top of it.
                drawContent()
                silkFrame(
                    back,
                    alpha = frameOpacity,
                    outer = outerInset,
                    inner = innerInset,
                    arm = cornerSize,
                )
            },
        content = content,
    )
}

/**
 * Fixed 258×150dp card. The image is looked up again only when number changes. If there is no
 * image, only the border and the corner badge show.
 */
@Composable
fun Artwork(number: Int, shortName: String, name: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val media = remember(number) { RevealArtwork.image(context, number) }
    Box(
        modifier
            .size(width = 258.dp, height = 150.dp)
            .clip(RoundedCornerShape(4.dp))
            .border(1.dp, AppColor.cinnabar.copy(alpha = 0.55f), RoundedCornerShape(4.dp))
            .semantics { contentDescription = "${name}卦象插画" }
            .testTag("reveal-artwork"),
        contentAlignment = Alignment.TopStart,
    ) {
        if (media != null) {
            Image(
                media,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The 16dp badge sits at 218,119, so its edges are 24dp from the right and 15dp from the
        // bottom.
        Box(
            Modifier
                .offset(218.dp, 119.dp)
                .size(16.dp)
                .background(AppColor.cinnabar, RoundedCornerShape(1.dp)),
            contentAlignment = Alignment.Center,
        ) {
            GlyphText(
                shortName,
                Face.HexName,
                AppTheme.fs(if (shortName.length > 1) 6f else 9f),
                AppColor.silkHi,
                maxLines = 1,
                softWrap = false,
            )
        }
    }
}

/**
 * Seal button that plays a stamp animation before calling action. action runs at most once per
 * press, and only if the window is still active and online when the animation ends.
 */
@Composable
fun ReadingSeal(online: Boolean, reduced: Boolean, modifier: Modifier = Modifier, tag: String = "reveal-reading", action: () -> Unit) {
    val services = LocalServices.current
    // The scale never drops below 1, so the 64dp target only grows with larger font settings.
    val accessibilityScale = AppTheme.fontScale().coerceAtLeast(1f)
    val pressSize = (64f * accessibilityScale).dp
    val scope = rememberCoroutineScope()
    var stamping by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf<Job?>(null) }
    val expansion = remember { Animatable(0f) }
    val windowActive = AppLifecycle.windowActive
    // Presses are accepted only when online, the window is active and no stamp is running.
    val interactionEnabled = online && windowActive && !stamping
    val contact = rememberButtonContact(interactionEnabled)
    val pressDepth by pressProgress(contact, interactionEnabled, reduced)
    // Re-runs whenever either input changes. Losing focus or connectivity cancels a running stamp,
    // so action is never reached, and clears the state.
    LaunchedEffect(windowActive, online) {
        if (!windowActive || !online) cancelSeal(scope, current, { current = it }, { stamping = it }, expansion)
    }
    // Leaving composition cancels any running stamp job.
    DisposableEffect(Unit) { onDispose { current?.cancel(); current = null } }

    Box(modifier.size(pressSize), contentAlignment = Alignment.Center) {
        // The ring exists only while stamping. As expansion goes from 0 to 1 it grows to 1.5× and
        // fades out. In reduced motion it keeps its size but still fades.
        if (stamping) {
            Box(
                Modifier
                    .size(pressSize)
                    .graphicsLayer {
                        val scale = if (reduced) 1f else 1f + expansion.value * 0.5f
                        scaleX = scale
                        scaleY = scale
                        alpha = 1f - expansion.value
                    }
                    .border(2.dp, AppColor.cinnabar, RoundedCornerShape(6.dp)),
            )
        }
        val label = if (online) "解卦" else "联网后解"
        Box(
            Modifier
                .size(pressSize)
                .then(contact.modifier(
                    interactionEnabled,
                    reduced,
                    Role.Button,
                    label,
                ) {
                    // Re-checked inside the click because state may have changed since
                    // composition. Setting stamping first blocks a second launch from a quick
                    // double tap.
                    if (online && windowActive && !stamping) {
                        stamping = true
                        services.feedback.haptic.play(AppHaptics.sealPress)
                        services.feedback.sound.play("sfx_seal_press")
                        // Snap to 0, wait 16ms, animate to 1 over Motion.ms(304), then run action
                        // if still allowed, then reset. If the job is cancelled mid-animation, the
                        // code after animateTo does not run, and cancelSeal performs the reset
                        // instead.
                        current = scope.launch {
                            expansion.snapTo(0f)
                            delay(16)
                            expansion.animateTo(1f, tween(Motion.ms(304), easing = AppMotion.inkCurve))
                            if (AppLifecycle.windowActive && online) {
                                action()
                            }
                            stamping = false
                            current = null
                            expansion.snapTo(0f)
                        }
                    }
                })
                .graphicsLayer {
                    // The button sinks by up to 2dp as pressDepth goes to 1. It stays still in
                    // reduced motion.
                    translationY = if (reduced) 0f else 2.dp.toPx() * pressDepth
                }
                .softShadow(
                    AppColor.cinnabar.copy(alpha = if (online) 0.35f else 0f),
                    18.dp,
                    8.dp,
                    RoundedCornerShape(6.dp),
                )
                .background(
                    if (online) AppColor.cinnabar else AppColor.cinnabar.copy(alpha = 0.06f),
                    RoundedCornerShape(6.dp),
                )
                .testTag(tag),
            contentAlignment = Alignment.Center,
        ) {
            if (online) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .padding(3.dp)
                        .border(1.dp, AppColor.silkHi.copy(alpha = 0.50f), RoundedCornerShape(3.dp)),
                )
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    listOf("解", "卦").forEach {
                        // Each glyph row's height scales with the font, so the two characters do
                        // not overlap at large text sizes.
                        GlyphText(it, Face.Display, AppTheme.fs(24f), AppColor.silkHi, modifier = Modifier.height((24f * accessibilityScale).dp))
                    }
                }
            } else {
                Box(
                    Modifier.fillMaxSize().drawBehind {
                        val color = AppColor.cinnabar.copy(alpha = 0.55f)
                        // Offline outline is dashed: 4dp on, 3dp off, 1.5dp wide.
                        val stroke = Stroke(1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())))
                        drawRoundRect(color, cornerRadius = CornerRadius(6.dp.toPx()), style = stroke)
                    },
                )
                GlyphText("联网\n后解", Face.Title, AppTheme.fs(13f), AppColor.cinnabar, textAlign = TextAlign.Center)
            }
            // A darkening overlay whose alpha follows pressDepth, up to 16% black at full press.
            if (online) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = pressDepth }
                        .background(AppColor.black.copy(alpha = 0.16f), RoundedCornerShape(6.dp)),
                )
            }
        }
    }
}

/**
 * State lives in ReadingSeal, so it is changed through setters. current is the job captured at
 * call time.
 */
private fun cancelSeal(
    scope: CoroutineScope,
    current: Job?,
    setCurrent: (Job?) -> Unit,
    setStamping: (Boolean) -> Unit,
    expansion: Animatable<Float, AnimationVector1D>,
) {
    current?.cancel()
    setCurrent(null)
    setStamping(false)
    // snapTo suspends, so this function is not suspending and launches it on the composition
    // scope.
    scope.launch { expansion.snapTo(0f) }
}
