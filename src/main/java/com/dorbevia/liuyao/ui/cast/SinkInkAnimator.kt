package com.dorbevia.liuyao.ui.cast

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseIn
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppMotion

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Sequences the sink → four-ink-drop animation. */
class SinkInkAnimator(private val scope: CoroutineScope) {
  val progress = Animatable(0f)
  val textOpacity = Animatable(1f)
  val glow = Animatable(0f)
  val fade = Animatable(0f)
  val drops = List(4) { Animatable(0f) }
  val dropOpacity = List(4) { Animatable(0f) }

  private val jobs = mutableListOf<Job>()
  private var finished: () -> Unit = {}
  private var started = false
  private var suspended = false
  private var active = false
  private var advanced = false

  /** Called with false when the cast starts and with true once the stone has sunk. */
  var feedback: (Boolean) -> Unit = {}

  fun update(active: Boolean, reduced: Boolean, finished: () -> Unit) {
    this.active = active
    this.finished = finished
    if (!active) {
      suspended = started
      cancel()
      return
    }
    // Resuming after a pause that followed start() skips the rest of the sequence instead of
    // replaying it.
    if (suspended) { next(); return }
    if (started && reduced) { next(); return }
    if (!started) start(reduced)
  }

  /** Pauses; if already started, the next active update() advances. */
  fun stop() {
    active = false
    suspended = started
    cancel()
    finished = {}
  }

  private fun cancel() { jobs.forEach { it.cancel() }; jobs.clear() }

  private fun later(ms: Int, action: () -> Unit) {
    // If the delay ends while inactive or after advancing, the step is skipped.
    jobs += scope.launch { delay(Motion.ms(ms).toLong()); if (active && !advanced) action() }
  }

  private fun to(a: Animatable<Float, *>, v: Float, ms: Int, easing: Easing = LinearEasing) {
    jobs += scope.launch { a.animateTo(v, tween(Motion.ms(ms), easing = easing)) }
  }

  private fun next() {
    // advanced is never reset, so finished() runs at most once per animator, after pending steps
    // are cancelled.
    if (active && !advanced) { advanced = true; cancel(); finished() }
  }

  private fun start(reduced: Boolean) {
    started = true
    if (reduced) {
      // Reduced motion: fade the stone in, fade the text, then advance without ink drops.
      to(fade, 1f, 160, EaseOut)
      later(320) { to(textOpacity, 0f, 180, EaseOut) }
      later(500) { next() }
      return
    }
    scope.launch { fade.snapTo(1f) }
    feedback(false)
    later(140) { to(progress, 1f, 900, AppMotion.sinkCurve) }
    later(860) { to(textOpacity, 0f, 180, EaseIn) } // text fades only after the stone nearly arrives
    val dropDelay = intArrayOf(440, 540, 640, 740)
    dropDelay.forEachIndexed { i, d ->
      later(d) {
        // This job is added to jobs so cancel() stops it too.
        jobs += scope.launch { dropOpacity[i].snapTo(0.9f) } // show the drop before it starts moving
        later(16) {
        // The fall always ends at 1040 whatever the start; drop 0 starts moving at 440+16=456, so
        // fall=584 and it lands at 1040.
        val fall = (1040 - d) - 16
        to(drops[i], 1f, fall, EaseIn) // the drop falls until 1040ms
        // Each drop fades over the last quarter of its fall: with fall=584 the fade starts 438 into
        // the fall and lasts 146.
        later((fall * 0.75).toInt()) { to(dropOpacity[i], 0f, (fall * 0.25).toInt(), EaseIn) }
        }
      }
    }
    later(1040) { feedback(true); to(glow, 1f, 160, EaseOut) }
    // Hold the settled stone 160ms after the glow starts, then advance.
    later(1200) { next() }
  }
}
