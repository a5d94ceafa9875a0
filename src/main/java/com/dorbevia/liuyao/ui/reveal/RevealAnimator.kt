/*
 * Runs a reveal animation on one timeline. start() turns each step into a coroutine in the given
 * scope that waits and then acts. Every job is stored in jobs so pause() and finish() can cancel
 * them. A new reveal (non-null ordinal) in the foreground plays one of two sequences: in reduced
 * mode, a short fade; otherwise, sweep, unfurl, ink and seal steps plus a three-cycle halo. Any
 * other case ends in finish(), which snaps every Animatable to its final value.
 */
package com.dorbevia.liuyao.ui.reveal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppMotion.inkCurve as INK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 揭卦动画时间线（单一主时钟）。各动画按 start 时刻延迟启动。
 * 只有 revealing / haloActive 是 Compose State。
 */
class RevealAnimator(
    private val scope: CoroutineScope,
    ordinal: Int?,
    val reduced: Boolean,
    private val inheritedCast: Boolean,
) {
    val isNew: Boolean = ordinal != null
    /**
     * A null ordinal counts as 0; ordinal 5 or more uses the shorter 1400 ms timeline.
     */
    val duration: Double = if ((ordinal ?: 0) >= 5) 1400.0 else 2200.0

    // State
    var revealing by mutableStateOf(ordinal != null); private set
    var completedHaloCycles = 0; private set

    // Animatables
    val sweep = Animatable(if (ordinal != null && !reduced && !inheritedCast) 0f else 1f)
    val unfurl = Animatable(if (ordinal != null && !reduced) 0f else 1f)
    val nameInk = Animatable(if (ordinal != null && !reduced) 0f else 1f)
    val frameInk = Animatable(if (ordinal != null && !reduced) 0f else 1f)
    val sealInk = Animatable(if (ordinal != null && !reduced) 0f else 1f)
    /**
     * Only reduced mode fades in from 0; the full sequence keeps opacity at 1.
     */
    val entranceOpacity = Animatable(if (ordinal != null && reduced) 0f else 1f)
    val halo = Animatable(1f)
    val haloOpacity = Animatable(0f)

    private var started = false

    private fun later(ms: Double, action: () -> Unit) {
        jobs += scope.launch {
            // 延迟经 Motion.ms 换算
            delay(Motion.ms(ms.toInt()).toLong())
            // This check drops actions whose delay ends after pause() or finish() has cleared
            // active.
            if (active) action()
        }
    }

    private var active = false

    private val jobs = mutableListOf<Job>()

    fun start(foreground: Boolean) {
        // The started flag makes start() run its body only once, even if it is called again.
        if (started) return; started = true
        if (!isNew) return
        if (!foreground) { finish(); return }
        active = true

        if (reduced) {
            to(entranceOpacity, 1f, 500.0)
            later(500.0) { revealing = false }
            return
        }

        val dur = duration
        // Every later cue moves earlier by swAt. For example, with dur 2200 and an inherited cast,
        // swAt is 440, so unfurl begins at 0 and the echo cue fires at 1760.
        val swAt = if (inheritedCast) dur * 0.2 else 0.0
        to(sweep, 1f, dur * 0.2)

        later(dur * 0.2 - swAt) { cue("unfurl"); to(unfurl, 1f, dur * 0.5, INK); playHalo(0) }

        listOf(0.30 to "slide", 0.45 to "slide", 0.60 to "slide").forEach { (frac, h) ->
            later(dur * frac - swAt) { cue(h) }
        }
        later(dur * 0.60 - swAt) { to(nameInk, 1f, dur * 0.2, INK) }
        later(dur * 0.60 + 200 - swAt) { to(frameInk, 1f, dur * 0.1, INK) }
        later(dur * 0.85 - swAt) { to(sealInk, 1f, dur * 0.15, INK) }

        later(dur - swAt) { revealing = false; cue("echo") }
    }

    /** 光晕播放，每完成一次进入下一次，共三次后停止。 */
    private fun playHalo(cycle: Int) {
        completedHaloCycles = cycle
        // Each cycle waits 16 + 1040 + 1560 ms, counted before Motion.ms conversion, before
        // starting the next one. Cycle 3 only records the count and stops the halo.
        if (cycle >= 3) { haloActive = false; return }
        haloActive = true
        // 重置到 0 再生长
        jobs += scope.launch { halo.snapTo(0f); haloOpacity.snapTo(0f) }
        later(16.0) {
            to(halo, 1f, 2600.0)
            // opacity: 0 → 0.5 → 0, duration 2.6s
            to(haloOpacity, 0.5f, 1040.0)
            later(1040.0) {
                to(haloOpacity, 0f, 1560.0)
                later(1560.0) { playHalo(cycle + 1) }
            }
        }
    }

    var haloActive by mutableStateOf(false); private set

    private fun to(a: Animatable<Float, *>, v: Float, ms: Double, e: Easing = EaseOut) {
        jobs += scope.launch {
            a.animateTo(v, tween(Motion.ms(ms.toInt()), easing = e))
        }
    }

    /** 时间线提示回调。 */
    var cue: (String) -> Unit = {}

    fun pause() { active = false; jobs.forEach { it.cancel() }; jobs.clear() }

    fun finish() {
        pause(); revealing = false; haloActive = false
        // 瞬时置终态（不做动画，用 snapTo）
        scope.launch {
            // The halo ends at full size but with opacity 0, so it is hidden.
            listOf(sweep, unfurl, nameInk, frameInk, sealInk, entranceOpacity, halo).forEach { it.snapTo(1f) }
            haloOpacity.snapTo(0f)
        }
    }
}
