/*
 * Runs the casting screen: presses, shakes and window or visibility changes lead to toss, which
 * asks the CastInputGate for permission, appends the sampled line values to the model and
 * schedules the coin flight, ink, stamp and label animations. Delayed work goes through later,
 * which captures epoch, so clearTimers drops pending steps and settle can snap every animation to
 * its end state. Once six values exist, save stores the cast, startGather plays the gather, and
 * after a hold revealIfReady swaps the cast route for the reveal route. The Compose state fields
 * and Animatables are read by the UI, while the plain fields are bookkeeping shared by the press,
 * toss and gather paths.
 */
package com.dorbevia.liuyao.ui.cast

import android.os.SystemClock
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.getInt
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastInputGate
import com.dorbevia.liuyao.model.CastRevealHandoff
import com.dorbevia.liuyao.model.CastTiming
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.Panel
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.sys.CastMotionService
import com.dorbevia.liuyao.sys.CastPoseFollower
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppMotion.inkCurve as INK
import com.dorbevia.liuyao.theme.AppMotion.tossCurve as TOSS_FALL
import kotlin.math.min
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 摇卦控制器:负责铜钱投掷、动画时序、按压蓄力与保存揭卦流程。
 * 所有延后工作 = scope.launch + delay。
 */
class CastController(
    val model: AppModel,
    private val services: AppServices,
    private val scope: CoroutineScope,
    val motion: CastMotionService,
    val pose: CastPoseFollower
) {
    private val engine = model.engine

    // ---- 子系统 ----
    private val sound = services.feedback.sound
    private val haptic = services.feedback.haptic

    // ---- 入场状态 ----
    var visible = false
    /**
     * Set at the end of every appear, so the enter haptic plays only on the first appear that
     * finds values already cast.
     */
    private var entered = false
    /**
     * Starts true and is cleared by finishSink; while it is set, shellAvailable is false and toss
     * returns early.
     */
    var sinking by mutableStateOf(true)
    var pressing by mutableStateOf(false)
    var reduceMotion = false
    var windowActive = false
    val topEntrance = Animatable(0f)
    val bottomEntrance = Animatable(0f)

    val gate = CastInputGate()
    /**
     * Set when the pointer leaves the area mid-press; press then ignores events until release
     * clears it, and that release does not toss.
     */
    private var pressCancelled = false
    /** Stage epoch:每次清除定时器递增,延后工作据此作废。 */
    internal var epoch = 0
    /**
     * Holds only the jobs made by later; chargeJob, jitterJob and launches from now or anim are
     * not in it, so clearTimers leaves them running.
     */
    private val jobs = mutableListOf<Job>()

    // ---- 投掷队列 ----
    var tossing by mutableStateOf(false)
    /**
     * In milliseconds from clockMs; updateMotion keeps pose following off until 850 ms after this.
     */
    private var tossStartedAt = 0.0
    /**
     * Catches up with values.size when the latest line lands, which lets shellAvailable accept a
     * new press while the toss is still animating.
     */
    var landed by mutableIntStateOf(0)
    /**
     * Index of the first value added by the running toss; isCurrent marks that value and any after
     * it.
     */
    var currentStart by mutableIntStateOf(0)

    // ---- 大厅状态 ----
    val layoutPhase = Animatable(0f)
    val idleOpacity = Animatable(1f)
    val linesOpacity = Animatable(0f)
    val coins = List(3) { CoinPose(it) }
    var lastBacks = listOf(false, false, false)
    val inkFirst = Animatable(1f)
    val inkSecond = Animatable(1f)
    val lineLabel = Animatable(1f)
    val stampOpacity = Animatable(1f)
    val stampScale = Animatable(1f)
    val redGlow = Animatable(0f)
    val charge = Animatable(0f)
    val shellJitter = Animatable(0f)
    var lastLabel by mutableStateOf("心中默念问题三遍")

    // ---- 卦盘与收拢 ----
    private var dialPausedAt: Double? = null
    /**
     * Seconds, unlike clockMs, which is in milliseconds.
     */
    var dialStartedAt = SystemClock.uptimeMillis() / 1e3
    var dialFrame = Rect.Zero
    var linesFrame = Rect.Zero
    val gatherProgress = Animatable(0f)
    val gatherOpacity = Animatable(1f)
    val shellPresence = Animatable(1f)
    var gathering by mutableStateOf(false)
    var gathered by mutableStateOf(false)
    var holdReady by mutableStateOf(false)

    // ---- 抖动节律寄存 ----
    private var downAt = 0L
    private var chargeJob: Job? = null
    private var jitterJob: Job? = null

    val clockMs: Double get() = SystemClock.uptimeMillis().toDouble()
    /**
     * Fire-and-forget launch, not tracked in jobs, so clearTimers never cancels it.
     */
    private fun now(f: suspend () -> Unit) { scope.launch { f() } }
    /**
     * A duration of zero or less snaps at once; otherwise a tween runs. The call returns
     * immediately, and a newer animate or snap on the same Animatable takes over from this one.
     */
    private fun anim(a: Animatable<Float, AnimationVector1D>, to: Float, ms: Double,
                     easing: Easing = LinearEasing) {
        scope.launch { if (ms <= 0) a.snapTo(to) else a.animateTo(to, tween(Motion.ms(ms.toInt()), easing = easing)) }
    }
    /**
     * Both checks are needed: a job may already be past its delay when clearTimers runs, and the
     * screen can go inactive without any epoch change.
     */
    fun later(delayMs: Double, action: () -> Unit) {
        val e = epoch
        // 等待期间若 epoch 已推进或控制器已停用，不再执行
        jobs += scope.launch { delay(Motion.ms(delayMs.toInt()).toLong()); if (epoch == e && live) action() }
    }

    fun syncDial() {
        val now = SystemClock.uptimeMillis() / 1e3
        // Repeated calls while paused keep the first pause time, so the whole pause is skipped on
        // resume.
        if (!windowActive || reduceMotion) {
            if (dialPausedAt == null) dialPausedAt = now
            return
        }
        dialPausedAt?.let { dialStartedAt += now - it }
        dialPausedAt = null
    }

    private val live get() = visible && windowActive

    /**
     * During a toss a new press is accepted only once landed equals values.size, i.e. after the
     * last line has landed.
     */
    val shellAvailable get() = !sinking && model.panel == null &&
            model.values.size < 6 && (!tossing || landed == model.values.size)

    private fun clearTimers() { epoch++; jobs.forEach { it.cancel() }; jobs.clear() }

    /**
     * i is 0-based; the lookup gets the 1-based position and whether the value is odd, and lines
     * not yet cast give an empty string.
     */
    fun lineName(i: Int) =
        if (i >= model.values.size) "" else engine.required(
            "engine/hexagram", "lineName", listOf(i + 1, model.values[i] % 2 == 1)).getText()

    fun valueName(v: Int) = engine.required("engine/cast", "coinValueName", listOf(v)).getText()
    fun moving(i: Int) = i < model.values.size && (model.values[i] == 6 || model.values[i] == 9)
    fun isCurrent(i: Int) = tossing && i >= currentStart && i < model.values.size

    // ====================================================================
    // Lifecycle
    // ====================================================================
    fun appear() {
        visible = true
        model.castBackAction = { exit() }
        // Returning to a cast in progress: skip the sink, snap straight to the lines layout and
        // rest the coins at the line with the last toss's faces.
        if (model.values.isNotEmpty()) {
            sinking = false
            landed = model.values.size
            now {
                layoutPhase.snapTo(1f); idleOpacity.snapTo(0f); linesOpacity.snapTo(1f)
                topEntrance.snapTo(1f); bottomEntrance.snapTo(1f)
            }
            lastBacks = model.lastTossBacks
            // lastBacks must hold an entry for each of the three coins.
            coins.forEachIndexed { i, c -> now { c.appearAtLine() }; c.back = lastBacks[i] }
            model.values.lastOrNull()?.let {
                lastLabel = "${valueName(it)} ${engine.required("engine/cast", "coinValueKind", listOf(it)).getText()}"
            }
            updateMotion()
            if (!entered) haptic.play(AppHaptics.enterCast)
        } else if (reduceMotion) {
            coins.forEach { c -> now { c.appearReduced() } }
        }
        entered = true
    }

    fun disappear() {
        model.castBackAction = null
        visible = false
        motion.stop(); settle(preservePose = true); settleGather()
    }

    fun activeChanged(active: Boolean, onSinkResume: () -> Unit) {
        windowActive = active
        // Going inactive pauses the dial, stops sensors and jumps any toss or gather to its end,
        // so nothing resumes mid-animation.
        if (!active) {
            syncDial(); motion.stop(); settle(); settleGather(); return
        }
        if (!visible) return
        syncDial()
        if (sinking) onSinkResume()
        else {
            anim(topEntrance, 1f, 160.0, EaseOut)
            anim(bottomEntrance, 1f, 160.0, EaseOut)
        }
        updateMotion()
        // Each reactivation with six values calls save again; saveCast runs only while currentId
        // is empty, and startGather then continues the hold or reveals.
        if (model.values.size == 6) save()
    }

    fun finishSink() {
        if (!sinking || !live) return
        sinking = false; updateMotion()
        // Top panel enters 70 ms after the sink ends and the bottom one at 130 ms; with reduced
        // motion both start at once with 160 ms fades.
        later(if (reduceMotion) 0.0 else 70.0) {
            anim(topEntrance, 1f, if (reduceMotion) 160.0 else 280.0, EaseOut)
        }
        later(if (reduceMotion) 0.0 else 130.0) {
            anim(bottomEntrance, 1f, if (reduceMotion) 160.0 else 360.0, EaseOut)
        }
    }

    fun reduceChanged(reduced: Boolean, onSinkReduced: () -> Unit) {
        reduceMotion = reduced; syncDial()
        // Switching to reduced motion ends every running toss and gather at once and saves a
        // finished cast.
        if (reduced) {
            settle(); settleGather()
            if (sinking) onSinkReduced()
            if (model.values.isEmpty()) coins.forEach { c -> now { c.releaseReduced() } }
            if (model.values.size == 6) save()
        }
        updateMotion()
    }

    // ====================================================================
    // 按压:长按 1.2s 自动投掷;按下 200ms 后抖动+碰撞音循环
    // ====================================================================
    fun press(inside: Boolean) {
        if (pressCancelled) return
        // Only the first event of a press starts the charge; later events while pressing only
        // check whether the pointer is still inside.
        if (!pressing) {
            if (!shellAvailable || !live) return
            // A toss still animating but reported ready by the gate is finished instantly, so the
            // new charge starts from rest.
            if (tossing && gate.ready) settle(preservePose = true)
            stopCharge(immediate = true, keepPose = true)
            downAt = SystemClock.uptimeMillis()
            pressing = true
            // The charge bar and the automatic long-press toss both complete at 1200 ms.
            anim(charge, 1f, 1200.0)
            chargeJob = scope.launch {
                delay(Motion.ms(1200).toLong())
                if (pressing) toss("coins_longpress")
            }
            // 抖动 + 碰撞音
            jitterJob = scope.launch {
                delay(Motion.ms(200).toLong())
                if (!pressing || !live) return@launch
                haptic.startCharge()
                sound.startLoop("sfx_coins_rattle_loop")
                while (isActive && pressing && live) {
                    // t is the share of the 1200 ms hold elapsed. At 600 ms, t = 0.5: amplitude
                    // 2.5 with the sign flipped from the current offset, a 45 ms swing and a 60 ms
                    // wait; at full hold, amplitude 4, a 30 ms swing and a 40 ms wait.
                    val t = min((SystemClock.uptimeMillis() - downAt) / 1200.0, 1.0)
                    if (!reduceMotion) {
                        val d = -1.0 - 3.0 * t
                        anim(shellJitter, if (shellJitter.value < 0) -d.toFloat() else d.toFloat(), 60.0 - 30.0 * t)
                    }
                    delay((80 - 40 * t).toLong())
                }
            }
        }
        if (!inside) { pressCancelled = true; stopCharge(keepPose = true) }
    }

    /**
     * Holding 200 ms or more counts as a long press. If the 1200 ms job already tossed, toss's
     * stopCharge cleared pressing, so this release returns early.
     */
    fun release() {
        val cancelled = pressCancelled; pressCancelled = false
        if (!pressing || cancelled) return
        val held = SystemClock.uptimeMillis() - downAt
        toss(if (held >= 200L) "coins_longpress" else "coins_tap")
    }

    private fun stopCharge(immediate: Boolean = false, keepPose: Boolean = false) {
        chargeJob?.cancel(); jitterJob?.cancel(); haptic.stopCharge()
        sound.stopLoop("sfx_coins_rattle_loop")
        // The return animation runs 140 ms only for a normal release while live and not reduced;
        // otherwise charge and jitter snap to 0.
        val ms = if (immediate || !live || reduceMotion) 0.0 else 140.0
        if (!keepPose) motion.resetTilt(false)
        pressing = false
        anim(charge, 0f, ms, EaseOut); anim(shellJitter, 0f, ms, EaseOut)
        pose.release(clockMs, ms, keepPose)
    }

    // ====================================================================
    // 摇一摇
    // ====================================================================
    fun updateMotion() {
        // Sensors run only while live, sunk in, under six lines and with consent granted.
        if (!live || sinking || model.values.size >= 6 || !services.consent.granted) { motion.stop(); return }
        motion.start(
            !reduceMotion, model.settings.shakeToCast,
            { toss("shake") },
            { g, s ->
                val settled = !tossing || (landed == model.values.size &&
                        clockMs - tossStartedAt >= 850.0)
                pose.receive(g, s, clockMs,
                    settled && !pressing && !reduceMotion && live && model.panel == null)
            }
        )
    }

    // ====================================================================
    // 投掷
    // ====================================================================
    fun toss(method: String) {
        if (sinking || model.panel != null || !live) return
        // Any decision other than Start only resets the press; a method the gate holds back can
        // come back later from gate.release().
        if (gate.request(method, model.values.size) != CastInputGate.Decision.Start) { stopCharge(); return }
        // clearTimers runs before scheduling so leftover steps from the previous toss cannot fire
        // into this one.
        stopCharge(); clearTimers(); tossStartedAt = clockMs; tossing = true
        try {
            // Each sampled toss maps to one line value, but only the last toss's faces and value
            // drive the coins, ink and label.
            val tosses = model.sampleTosses(method == "coins_longpress")
            val vals = tosses.map { engine.required("engine/cast", "coinsToValue", listOf(it)).getInt() }
            val backs = tosses.last()
            val line = vals.last()
            val first = model.values.isEmpty()
            if (first) { model.firstToss = System.currentTimeMillis(); model.method = method }
            currentStart = model.values.size
            model.values.addAll(vals)
            lastBacks = backs; model.lastTossBacks = backs
            model.castingBusy = true

            if (first) {
                anim(layoutPhase, 1f, if (reduceMotion) 160.0 else 420.0, FastOutSlowInEasing)
                anim(idleOpacity, 0f, if (reduceMotion) 80.0 else 180.0, EaseOut)
                later(if (reduceMotion) 80.0 else 140.0) {
                    anim(linesOpacity, 1f, if (reduceMotion) 120.0 else 240.0, EaseOut)
                }
            }
            lastLabel = "铜钱落定后成爻"
            now {
                inkFirst.snapTo(0f); inkSecond.snapTo(0f); lineLabel.snapTo(0f)
                stampOpacity.snapTo(0f); stampScale.snapTo(if (reduceMotion) 1f else 1.8f)
                redGlow.snapTo(0f)
            }
            coins.forEachIndexed { i, c ->
                c.landingX = 139f + (i - 1) * 74f + if (i == 1 || reduceMotion) 0f else Random.nextDouble(-3.0, 3.0).toFloat()
                c.landingTilt = if (reduceMotion) 0f else Random.nextDouble(-18.0, 18.0).toFloat()
                c.turns = if (reduceMotion) 0 else Random.nextInt(2, 5)
            }
            val exit = if (reduceMotion) 60.0 else CastTiming.recall
            coins.forEach { anim(it.opacity, 0f, exit, EaseOut) }
            val isFinal = model.values.size == 6
            val hasMoving = vals.any { it == 6 || it == 9 }
            later(exit) {
                // After the fade-out, coins go back to the launch point, or straight to their
                // landing spot under reduced motion.
                coins.forEachIndexed { i, c -> c.back = backs[i]; now { tossReset(c, this, i) } }
                if (reduceMotion) {
                    haptic.toss(isFinal); sound.coinsLand(); land(line)
                    coins.forEach { anim(it.opacity, 1f, 440.0, EaseOut) }
                    listOf(inkFirst, inkSecond, lineLabel, stampOpacity, stampScale).forEach { a ->
                        anim(a, 1f, 440.0, EaseOut)
                    }
                }
            }
            // Reduced motion skips the flight: landing happens right after the fade, and 500 ms
            // later either a queued toss starts or complete runs; the return keeps the flight
            // steps from being scheduled.
            if (reduceMotion) {
                if (hasMoving) later(360.0) {
                    haptic.play(AppHaptics.movingLine)
                }
                later(500.0) {
                    gate.release()?.let { toss(it) } ?: run { complete() }
                }
                return
            }
            // 抛物:先升到起点与落点的中点,再下落到落点
            coins.forEachIndexed { i, c ->
                later(CastTiming.launch(i)) {
                    anim(c.opacity, 1f, 80.0, EaseOut)
                    anim(c.flip, 360f * c.turns, CastTiming.flight)
                    anim(c.tilt, c.landingTilt, CastTiming.flight)
                    // Peaks are 4, -22 and -4, so the middle coin reaches the smallest y.
                    val peakY = 74f - listOf(70f, 96f, 78f)[i]
                    anim(c.x, ((c.landingX + 139f) / 2f), CastTiming.flight * 0.4, EaseOut)
                    anim(c.y, peakY, CastTiming.flight * 0.4, EaseOut)
                    later(CastTiming.flight * 0.4) {
                        anim(c.x, c.landingX, CastTiming.flight * 0.6, TOSS_FALL)
                        anim(c.y, 228f, CastTiming.flight * 0.6, TOSS_FALL)
                    }
                }
            }
            later(670.0) { haptic.toss(isFinal) }
            later(CastTiming.firstLanded) { sound.coinsLand() }
            later(CastTiming.allLanded) {
                sound.brushStroke(line % 2 == 1, 60L)
                haptic.lineInk()
                land(line)
                anim(inkFirst, 1f, CastTiming.lineInk, INK)
                later(CastTiming.secondSegment) { anim(inkSecond, 1f, CastTiming.lineInk, INK) }
            }
            // 落定后放行排队中的下一掷
            later(CastTiming.ready(line)) {
                // If the gate returns a method, toss re-enters and its clearTimers drops this
                // toss's remaining steps, complete included.
                gate.release()?.let { toss(it) }
            }
            later(CastTiming.label(line)) {
                // The label fade lasts at most 90 ms, less when complete is due sooner.
                anim(lineLabel, 1f, min(90.0, (CastTiming.complete - CastTiming.label(line))), EaseOut)
            }
            if (hasMoving) {
                // The stamp snaps in at scale 1.8, presses to 0.92 over 400 ms, then eases to 1
                // over 100 ms, while the red glow fades from 16 ms over 284 ms.
                later(1070.0) {
                    haptic.play(AppHaptics.movingLine); sound.play("sfx_seal_stamp")
                    now { stampOpacity.snapTo(1f); redGlow.snapTo(1f) }
                    anim(stampScale, 0.92f, 400.0, INK)
                    later(400.0) { anim(stampScale, 1f, 100.0, EaseOut) }
                    later(16.0) { anim(redGlow, 0f, 284.0, EaseOut) }
                }
            }
            if (isFinal) later(1410.0) { clearCastingMaterial() }
            later(CastTiming.complete) { complete() }
        } catch (e: Exception) {
            gate.settle(); tossing = false; model.castingBusy = false
            model.error = "这次没能掷出铜钱，请再试一次。"
        }
    }

    /**
     * Updating landed reopens shellAvailable for the next press.
     */
    private fun land(v: Int) {
        landed = model.values.size; gate.land()
        lastLabel = "${valueName(v)} ${engine.required("engine/cast", "coinValueKind", listOf(v)).getText()}"
    }

    /**
     * preserveTouch leaves a press in progress untouched; the ink, stamp and coin snaps run only
     * if a toss was in flight.
     */
    fun settle(preserveTouch: Boolean = false, preservePose: Boolean = false) {
        clearTimers()
        if (!preserveTouch) stopCharge(immediate = true, keepPose = preservePose)
        if (model.values.isNotEmpty()) {
            now { layoutPhase.snapTo(1f); idleOpacity.snapTo(0f); linesOpacity.snapTo(1f) }
        }
        if (tossing) {
            landed = model.values.size
            now {
                listOf(inkFirst, inkSecond, lineLabel, stampOpacity, stampScale)
                    .forEach { it.snapTo(1f) }
                redGlow.snapTo(0f)
            }
            coins.forEachIndexed { i, c -> c.back = lastBacks[i]; now { c.settle() } }
            model.values.lastOrNull()?.let {
                lastLabel = "${valueName(it)} ${engine.required("engine/cast", "coinValueKind", listOf(it)).getText()}"
            }
        }
        haptic.endToss(); gate.settle(); tossing = false; model.castingBusy = false
    }

    /**
     * A press already under way with lines left is kept so it can become the next toss; six values
     * lead to save.
     */
    private fun complete() { settle(pressing && model.values.size < 6, true); if (model.values.size == 6) save() }

    /** 素材消散。 */
    private fun clearCastingMaterial() { anim(shellPresence, 0f, if (reduceMotion) 80.0 else CastTiming.materialClear, EaseOut) }

    // ====================================================================
    // Save → Gather → gated reveal
    // ====================================================================
    fun settleGather() {
        // Only a started gather is affected; holdReady is cleared, so the reveal waits until
        // startGather runs again through save.
        if (!gathering && !gathered) return
        gathering = false; gathered = true; holdReady = false
        now {
            gatherProgress.snapTo(1f); gatherOpacity.snapTo(1f); shellPresence.snapTo(0f)
        }
    }

    /**
     * Repeated calls are absorbed: while gathering nothing happens, and once gathered it either
     * reveals or restarts the hold.
     */
    private fun startGather() {
        if (gathered) {
            if (holdReady) revealIfReady() else holdGathered()
            return
        }
        if (gathering) return
        gathering = true; model.castingBusy = true
        motion.stop(); clearCastingMaterial()
        // The normal path uses a plain launch rather than later, so finish checks epoch itself;
        // after a settle, settleGather has already marked the gather done.
        val e = epoch
        val finish = {
            if (epoch == e && live) { gathering = false; gathered = true; holdGathered() }
            Unit
        }
        // The reduced path fades out for 80 ms, snaps progress, fades back in for 80 ms, then
        // finishes.
        if (reduceMotion) {
            anim(gatherOpacity, 0f, 80.0, EaseOut)
            later(80.0) {
                now { gatherProgress.snapTo(1f) }
                anim(gatherOpacity, 1f, 80.0, EaseOut)
                later(80.0) { finish() }
            }
        } else {
            scope.launch {
                gatherProgress.animateTo(1f, tween(Motion.ms(680), easing = EaseInOut))
                finish()
            }
        }
    }

    private fun holdGathered() {
        model.castingBusy = true
        // castingBusy stays true during the hold, so exit is refused until the reveal is due.
        later(CastTiming.gatheredHold) { holdReady = true; model.castingBusy = false; revealIfReady() }
    }

    private fun revealIfReady() {
        // Without a saved cast id nothing is revealed, so a failed save leaves the screen waiting.
        if (!live || !gathered || !holdReady || model.currentId.isEmpty()) return
        if (model.path.lastOrNull() == Route.cast) {
            model.castRevealHandoff = CastRevealHandoff(dialFrame.center, dialStartedAt)
            // The top route is replaced rather than pushed, and the dial centre and start time go
            // with it for the reveal.
            model.path[model.path.lastIndex] = Route.reveal
        }
    }

    fun save() {
        if (model.values.size != 6 || !live) return
        // saveCast runs only while no id exists, so repeated calls save once; a failure sets an
        // error but the gather still runs.
        try { if (model.currentId.isEmpty()) model.saveCast(); model.error = "" }
        catch (_: Exception) { model.error = "卦已成，但暂时没能保存。请重试。" }
        startGather()
    }

    // ====================================================================
    // 离开:未达六爻二次确认;保存中不可离开
    // ====================================================================
    fun exit() {
        // Leaving is refused mid-toss, mid-gather or while busy; with nothing cast it leaves
        // directly, otherwise it asks first.
        if (tossing || gathering || model.castingBusy) return
        stopCharge()
        if (model.values.isEmpty()) { model.setPath(emptyList()); return }
        model.showPanel(Panel(
            title = "离开这次起卦？", message = "未完成的六掷不会存入卦例。",
            confirm = "离开", cancel = "继续",
            onConfirm = { model.setPath(emptyList()) }
        ))
    }

    val footerText get() = when {
        model.values.isEmpty() -> if (model.settings.shakeToCast)
            (if (motion.active) "摇一摇手机，亦可掷钱" else "当前设备请轻点或长按龟甲")
        else "可在「我的」开启摇一摇"
        model.values.size == 6 -> if (model.error.isEmpty())
            (if (gathering) "六爻归位" else if (gathered) "六爻已成 · 即将揭卦" else "六爻已成，正在落卦")
        else "六爻已成，等待保存"
        else -> "再掷${listOf("", "一", "二", "三", "四", "五")[6 - model.values.size]}次，卦成"
    }
}
