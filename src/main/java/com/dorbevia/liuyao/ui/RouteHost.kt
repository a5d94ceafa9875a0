/*
 * Renders a stack of routed pages over a permanent root layer and animates the pages whenever
 * `model.path` changes. The effect compares the new path with the entries still on the stack by
 * reference and keeps their common prefix. It then appends new `Entry` objects and marks the rest
 * as exiting, and drives their `shown` and `covered` values with slide or fade timings. A layout
 * pass reads those two values in `graphicsLayer` to set each layer's offset and alpha, and blocks
 * touches on layers that are covered or still moving. While `ReadingCollapse` is active,
 * transitions are skipped and removal of leaving entries waits for it to end.
 */
package com.dorbevia.liuyao.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.ui.reading.ReadingCollapse
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Easing for the slide timings and for pages leaving without a fade; linear easing is used when a
 * change fades.
 */
private val SHARP = CubicBezierEasing(0.33f, 0.0f, 0.67f, 1.0f)

// 栈式路由宿主:root 常驻最底层,path 上每个路由一层,按差集做入栈 / 出栈转场。
@Composable
fun RouteHost(
    model: AppModel,
    page: @Composable (Route) -> Unit,
    root: @Composable () -> Unit,
) {
    // Holds leaving entries as well as current ones, so pages stay composed until their exit
    // animation ends.
    val entries = remember { mutableStateListOf<Entry>() }
    // Only the effect's collector reads and reassigns this; its lambda keeps the captured
    // variable, so the previous path carries over between emissions.
    var prevPath: List<Route> = remember { mutableListOf<Route>() }

    // path 变化入口:与上一轮基线对比,公共前缀保留,其后的页按差集入栈 / 出栈。
    // reading 收起期间不做转场,收起结束后再卸载离栈页。
    LaunchedEffect(Unit) {
        // Each emission is a copied list, and the collector suspends through the animations and
        // the collapse wait, so path changes are handled one at a time.
        snapshotFlow { model.path.toList() }.collect { after ->
            val before = prevPath.toList()
            prevPath = after.toMutableList()

            val present = entries.filter { !it.exiting }
            // Counts the leading entries whose route is the same object as in the new path, e.g.
            // [A,B,C] to [A,B,D] gives 2, so C disappears and D appears.
            val stable = present.zip(after).takeWhile { (e, r) -> e.route === r }.size
            val disappearing = present.drop(stable)
            val appearing = after.drop(stable).map(::Entry)
            // The entry that ends on top; it is null when the path becomes empty (stable 0,
            // nothing appearing), which leaves only root visible.
            val revealing = appearing.lastOrNull() ?: present.getOrNull(stable - 1)
            val coveredEntry = present.lastOrNull()
            val fade = NavigationRules.fades(coveredEntry?.route, revealing?.route)
            // A replacement counts as a push unless the path shrank: [A,B,C] to [A,B,D] keeps size
            // 3, so D slides in; [A,B,C] to [A,D] runs the reveal branch.
            val push = appearing.isNotEmpty() && disappearing.isEmpty() ||
                appearing.isNotEmpty() && disappearing.isNotEmpty() && after.size >= before.size

            val active = ReadingCollapse.active
            val animate = !active &&
                NavigationRules.animates(before, after, model.reduceMotion, model.pendingRevealOrdinal != null)
            // Marking these before adding new entries keeps them out of the non-exiting lookups
            // used for the top page and the next change.
            disappearing.forEach { it.exiting = true }
            entries += appearing

            coroutineScope {
                if (animate) {
                    if (push) {
                        // 中间页直接就位,只有新顶页做入场
                        appearing.dropLast(1).forEach {
                            // Both at 1 hides these middle pages under the new top in either draw
                            // branch, because alpha becomes 0.
                            it.shown.snapTo(1f)
                            it.covered.snapTo(1f)
                        }
                        appearing.lastOrNull()?.let { top ->
                            top.fade = fade
                            launch {
                                top.shown.animateTo(
                                    1f,
                                    if (fade) tween(Motion.ms(200), easing = LinearEasing)
                                    else tween(Motion.ms(250), Motion.ms(50), SHARP)
                                )
                            }
                        }
                        // 原顶页(未离栈时)被新页盖住
                        coveredEntry?.takeIf { it !in disappearing }?.let { under ->
                            launch {
                                under.covered.animateTo(
                                    1f,
                                    tween(Motion.ms(if (fade) 100 else 250), easing = if (fade) LinearEasing else SHARP)
                                )
                            }
                        }
                        // During a replacing push, the pages being replaced leave over 200ms using
                        // the fade flag they already had.
                        disappearing.forEach { gone -> launch { gone.shown.animateTo(0f, tween(Motion.ms(200), easing = SHARP)) } }
                    } else {
                        // A replacement that shrinks the path: its new pages stand in place under
                        // the leaving ones, covered until the top is revealed below.
                        appearing.forEach { it.shown.snapTo(1f); it.covered.snapTo(1f) }
                        // Setting the flag switches this page's draw branch to alpha-only, so it
                        // fades rather than slides out.
                        disappearing.forEach { gone ->
                            gone.fade = fade
                            launch {
                                gone.shown.animateTo(0f, tween(Motion.ms(200), easing = if (fade) LinearEasing else SHARP))
                            }
                        }
                        // 露出新顶页:淡化时先等 100ms 再淡入
                        revealing?.let { top ->
                            launch {
                                if (!fade) {
                                    top.covered.animateTo(0f, tween(Motion.ms(200), easing = SHARP))
                                } else {
                                    // The delay plus the 100ms fade ends at 200ms, together with
                                    // the leaving pages.
                                    delay(Motion.ms(100).toLong())
                                    top.covered.animateTo(0f, tween(Motion.ms(100), easing = LinearEasing))
                                }
                            }
                        }
                    }
                } else {
                    // 无转场:入栈页直接就位,新顶页不被盖,其余页全部被盖
                    appearing.forEach { it.shown.snapTo(1f) }
                    // Without animation, only the new top stays uncovered; every other entry,
                    // leaving ones included, is hidden at once.
                    revealing?.covered?.snapTo(0f)
                    entries.filter { it !== revealing }.forEach { it.covered.snapTo(1f) }
                }
            }
            // reading 收起期间等其结束再卸载
            if (active) {
                // Leaving pages stay composed until the collapse ends; after that, non-animated
                // ones are removed by the `disappearing` check, since their `shown` never reached
                // 0.
                snapshotFlow { ReadingCollapse.active }.first { !it }
            }
            // 卸载已退场完的页;无转场时离栈页直接卸载
            entries.removeAll { gone -> (gone.exiting && gone.shown.value == 0f) || (gone in disappearing && !animate) }
        }
    }

    // 有内页时拦截返回键;reading 收起期间忽略
    val handleBack = model.path.isNotEmpty()
    // Back presses pop only while inner pages exist and no collapse is running.
    BackHandler(
        enabled = handleBack,
        onBack = { if (!ReadingCollapse.active) model.pop() },
    )

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Width in pixels, used as the slide distance.
        val w = constraints.maxWidth.toFloat()
        // 未离栈的最上层页
        val entry = entries.lastOrNull { !it.exiting }
        // reading 回收飞行中,最上层离栈页随飞行进度淡出
        val returning = ReadingCollapse.flight?.takeIf { it.returning }
        // Set only during a returning flight, to the topmost exiting entry.
        val top = returning?.let { entries.lastOrNull { e -> e.exiting } }

        // root 常驻最底层
        Box(Modifier.fillMaxSize().layerVisual(entry != null, entries)) {
            // Root counts as the top only when no non-exiting page exists.
            CompositionLocalProvider(LocalRouteOnTop provides (entry == null)) { root() }
        }
        entries.forEach { e ->
            key(e.id) {
                val isTop = e === entry
                // Blocks input unless this is the settled top page; a page still sliding in is
                // blocked until `shown` stops running.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            val s = e.shown.value
                            val co = e.covered.value
                            if (e === top && returning != null) {
                                // Fades out over the first 35% of the flight: progress 0.175 gives
                                // alpha 0.5, and 0.35 or more gives 0.
                                alpha = 1f - (returning.progress.value / 0.35f).coerceIn(0f, 1f)
                                translationX = 0f
                            } else if (e.fade) {
                                // 淡化转场:不位移
                                alpha = s * (1f - co)
                                translationX = 0f
                            } else {
                                // 滑动转场:入场从右侧滑入,被盖时左移 30% 宽,完全盖住后隐藏
                                translationX = (1f - s) * w + (-co * w * 0.3f)
                                alpha = if (co >= 1f) 0f else 1f
                            }
                        }
                        .drawBehind { if (!e.fade) drawRect(AppColor.ink) } // 打底:不透明页盖住下层
                        .blockTouches(!isTop || e.shown.isRunning), // 盖住层 + 转场中拦事件
                ) { CompositionLocalProvider(LocalRouteOnTop provides isTop) { page(e.route) } }
            }
        }
    }
}

/// root 层随最底层页的可见度调整透明度,被盖住时拦截触摸。
private fun Modifier.layerVisual(hasEntries: Boolean, entries: List<Entry>): Modifier = graphicsLayer {
    val e = entries.firstOrNull() ?: return@graphicsLayer
    val s = e.shown.value
    // The root follows only the bottom entry: it fades against a fading page and is hidden once a
    // sliding page is fully shown and not exiting.
    alpha = if (e.fade) 1f - s else if (s >= 1f && !e.exiting) 0f else 1f
}.blockTouches(hasEntries)

// 在 Initial 阶段消费全部指针事件
private fun Modifier.blockTouches(active: Boolean): Modifier = if (!active) this else pointerInput(Unit) {
    // Consuming in the Initial pass marks the changes before the page content sees them; when
    // `active` is false, the modifier is left off entirely.
    awaitPointerEventScope { while (true) awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() } }
}
