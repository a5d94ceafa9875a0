/*
 * Provides row helpers for a history list: a one-time fade-in keyed by row id, a collapse that
 * scales a row's height and alpha by a fraction, and a swipe-to-reveal row. In SwipeRow one offset
 * state is shared by three parts. The drag handler writes it directly, with resistance. A settle
 * effect springs it to the open or closed target after release. A custom layout shifts the content
 * by it and places the action panel in the space uncovered. The layout records row and action
 * widths on every measure, and the drag and settle code read those widths.
 */
package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints

import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppMotion

import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sqrt

private const val SWIPE_FLING_THRESHOLD = 1_500f
private const val SWIPE_SPRING_STIFFNESS = 228f
private const val SWIPE_SPRING_DAMPING = 30f
private const val SWIPE_OVERSHOOT_FRICTION = 1.848f

@Composable
internal fun Modifier.entrance(id: String, state: HistoryListState): Modifier {
    // Keyed by id, so a new id gets fresh progress. It starts at 0 only when state.animateCommit
    // is set; otherwise the row is already fully visible and the effect does nothing.
    val appearProgress = remember(id) { Animatable(if (state.animateCommit) 0f else 1f) }
    LaunchedEffect(id) {
        if (appearProgress.value < 1f) {
            appearProgress.animateTo(1f, tween(Motion.ms(320), easing = AppMotion.inkCurve))
        }
    }
    // Alpha is read inside the layer block, so animation frames update the layer without
    // recomposing the row.
    return graphicsLayer { alpha = appearProgress.value }
}

fun Modifier.rowExtent(extent: Float): Modifier =
    if (extent >= 1f) this else layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // For example, height 100 with extent 0.25 gives 25 px, and a negative extent clamps to 0;
        // an extent of 1 or more returns the modifier unchanged.
        val height = (placeable.height * extent).roundToInt().coerceAtLeast(0)
        layout(placeable.width, height) { placeable.place(0, 0) }
    }.clipToBounds().graphicsLayer { alpha = extent }

@Composable
fun SwipeRow(
    open: Boolean,
    onDragStart: () -> Unit,
    onOpenChange: (Boolean) -> Unit,
    reduceMotion: Boolean,
    action: @Composable () -> Unit,
    accessibilityAction: Pair<String, () -> Unit>? = null,
    content: @Composable () -> Unit,
) {
    val offset = remember { mutableFloatStateOf(0f) }
    var dragging by remember { mutableStateOf(false) }
    var releaseVelocity by remember { mutableFloatStateOf(0f) }
    var rowWidth by remember { mutableIntStateOf(0) }
    var actionWidth by remember { mutableIntStateOf(0) }

    val draggable = rememberDraggableState { delta ->
        // Dragging past the action width meets exponentially growing resistance.
        val maxPull = (rowWidth - actionWidth).coerceAtLeast(1)
        // Example: rowWidth 400 and actionWidth 100 give maxPull 300. At offset -250, beyond is
        // 0.5 and the factor is exp(-0.924), about 0.40, so deltas move the row at 40%. Inside the
        // action width the factor stays 1.
        val beyond = ((-offset.floatValue - actionWidth) / maxPull).coerceIn(0f, 1f)
        val progressive = exp(-beyond * SWIPE_OVERSHOOT_FRICTION)
        // The clamp keeps content between fully shifted left and its rest position; it never moves
        // right of rest.
        offset.floatValue = (offset.floatValue + delta * progressive).coerceIn(-rowWidth.toFloat(), 0f)
    }

    // The effect reruns when open, dragging, the action width or reduceMotion changes. It returns
    // immediately while a drag is in progress, so the finger keeps control.
    LaunchedEffect(open, dragging, actionWidth, reduceMotion) {
        if (dragging) return@LaunchedEffect
        val target = if (open) -actionWidth.toFloat() else 0f
        val initialVelocity = releaseVelocity
        // Release velocity is used once, so later reruns, such as after a width change, do not
        // replay the fling.
        releaseVelocity = 0f
        if (reduceMotion) {
            offset.floatValue = target
            return@LaunchedEffect
        }
        if (offset.floatValue == target) return@LaunchedEffect
        // Each run starts a fresh Animatable from the current offset, so a settle cancelled by a
        // key change resumes from wherever the row stands.
        val settle = Animatable(offset.floatValue)
        val scale = Motion.animScale
        // Damping ratio is 30/(2·√228), about 0.99, near critical. Dividing stiffness by scale²
        // and velocity by scale stretches the motion in time by the factor scale.
        settle.animateTo(
            target,
            spring(
                dampingRatio = SWIPE_SPRING_DAMPING / (2f * sqrt(SWIPE_SPRING_STIFFNESS)),
                stiffness = SWIPE_SPRING_STIFFNESS / (scale * scale),
                visibilityThreshold = 0.5f,
            ),
            initialVelocity = initialVelocity / scale,
        ) { offset.floatValue = value.coerceIn(-rowWidth.toFloat(), 0f) }
        // This snaps exactly onto the target after the spring stops within its 0.5 px threshold.
        offset.floatValue = target
    }

    Layout(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .then(
                if (accessibilityAction == null) Modifier
                else Modifier.semantics(mergeDescendants = false) {
                    // The swipe action is exposed to accessibility services as one custom action
                    // labelled with the pair's first value; returning true reports it as handled.
                    customActions = listOf(
                        CustomAccessibilityAction(accessibilityAction.first) {
                            accessibilityAction.second()
                            true
                        },
                    )
                },
            )
            .draggable(
                state = draggable,
                orientation = Orientation.Horizontal,
                onDragStarted = {
                    dragging = true
                    onDragStart()
                },
                onDragStopped = { velocity ->
                    val revealed = -offset.floatValue
                    val nextOpen = if (open) {
                        // An open row stays open only if at least half is revealed and it is not
                        // flung right faster than 1500. Being fully revealed overrides the fling:
                        // with width 100, revealed 60 at velocity 2000 closes, while revealed 100
                        // at velocity 2000 stays open.
                        revealed >= actionWidth / 2f &&
                            (velocity <= SWIPE_FLING_THRESHOLD || revealed >= actionWidth)
                    } else {
                        // A closed row opens only if the action has width and there is no fast
                        // rightward fling, and either more than half is revealed or it is flung
                        // left faster than 1500.
                        actionWidth > 0 &&
                            velocity <= SWIPE_FLING_THRESHOLD &&
                            (revealed > actionWidth / 2f || velocity < -SWIPE_FLING_THRESHOLD)
                    }
                    releaseVelocity = velocity
                    onOpenChange(nextOpen)
                    dragging = false
                },
            ),
        content = {
            Box(propagateMinConstraints = false, contentAlignment = Alignment.TopStart) { content() }
            Box(propagateMinConstraints = true, contentAlignment = Alignment.TopStart) { action() }
        },
        measurePolicy = remember {
            // The first measurable is the content and the second is the action.
            MeasurePolicy { measurables, constraints ->
                val row = measurables.first().measure(constraints)
                // The action's natural width is its intrinsic width at the row's height, capped at
                // the row width.
                val measuredAction = measurables[1].maxIntrinsicWidth(row.height)
                    .coerceIn(0, row.width)
                // Writing these during measure publishes the sizes used by the drag resistance and
                // the settle target.
                rowWidth = row.width
                actionWidth = measuredAction
                val x = offset.floatValue.roundToInt()
                // The action panel is at least its own width and widens to fill an overscrolled
                // gap; for example, width 100 at x -150 gives 150.
                val revealed = maxOf(measuredAction, -x).coerceAtMost(row.width)
                val actionPlaceable = measurables[1].measure(
                    Constraints(minWidth = revealed, maxWidth = revealed, maxHeight = row.height),
                )
                layout(row.width, row.height) {
                    row.placeRelative(x, 0)
                    // The action sits just past the content's right edge, so at offset 0 it lies
                    // outside the clipped bounds; it is centred vertically.
                    actionPlaceable.placeRelative(row.width + x, (row.height - actionPlaceable.height) / 2)
                }
            }
        },
    )
}
