/*
 * Gates haptic output on the enabled setting, foreground state and actuator availability. It also
 * asks an engine HapticBudget object whether each transient may play at the scheduler's current
 * time. Turning either flag off cancels scheduled tasks, ends any charge loop and stops the
 * actuator. A toss ends the charge pattern, asks the budget through beginToss, and plays the toss
 * or final-toss pattern, which is delayed when a charge was running. endToss tells the budget the
 * toss is over.
 */
package com.dorbevia.liuyao.sys

import android.content.Context

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.getFlag
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.HapticSpec

/** Presets, continuous toss assets, and the engine-owned transient budget. */
class HapticService(
    engine: HarmonyEngine,
    private val output: HapticOutput,
    private val scheduler: FeedbackScheduler = HandlerScheduler(),
) {
    var enabled = false
        private set
    var foreground = false
        private set

    private val budget = engine.newObject(
        "engine/hapticbudget", "HapticBudget",
        listOf(300, 4),
    )
    var charging = false
        private set

    fun configure(enabled: Boolean, foreground: Boolean) {
        this.enabled = enabled
        this.foreground = foreground
        if (!enabled || !foreground) {
            scheduler.cancel()
            stopCharge()
            output.stopAll()
        }
    }

    /**
     * Evaluated on each read, so delayed actions check the state at the moment they run.
     */
    private val eligible get() = enabled && foreground && output.available

    private fun allows(method: String, vararg args: Any?): Boolean =
        getFlag(budget.invoke(method, *args))

    fun keyboard(shown: Boolean) {
        // Sets a property on the engine budget object.
        budget["keyboardShown"] = shown
    }

    /** Plays a discrete preset when the budget allows it. */
    fun play(spec: HapticSpec) {
        if (eligible && allows("allow", scheduler.now)) output.preset(spec)
    }

    fun playAfter(spec: HapticSpec, delayMs: Double) {
        // The delayed action goes through play, so eligibility and the budget are checked when it
        // fires, not when it is scheduled.
        scheduler.later(delayMs) { play(spec) }
    }

    fun startCharge() {
        // The charging flag makes repeated calls no-ops until stopCharge.
        if (!eligible || charging) return
        charging = true
        output.pattern(AppHaptics.charge.file!!)
    }

    fun stopCharge() {
        if (!charging) return
        charging = false
        output.stopCharge()
    }

    fun toss(isFinal: Boolean) {
        // Captured before stopCharge clears the flag.
        val wasCharging = charging
        stopCharge()
        // beginToss receives the current time and TOSS_TRANSIENTS.
        if (!eligible || !allows("beginToss", scheduler.now, TOSS_TRANSIENTS)) return
        val file = (if (isFinal) AppHaptics.tossFinal else AppHaptics.toss).file!!
        // After a charge, the toss pattern waits loopFadeoutMs, or 20 ms when that is unset.
        if (wasCharging) scheduler.later((AppHaptics.charge.loopFadeoutMs ?: 20).toDouble()) {
            // A lifecycle, stop, or shutdown can win the charge-to-toss race.
            if (eligible) output.pattern(file)
        } else output.pattern(file)
    }

    fun lineInk() {
        // Passes lineInk's delayMs to the budget, or 600 when it is unset.
        if (eligible && allows("allowLineInk", scheduler.now, AppHaptics.lineInk.delayMs ?: 600)) {
            output.preset(AppHaptics.lineInk)
        }
    }

    fun endToss() {
        budget.invoke("endToss")
    }

    fun cancelPending() = scheduler.cancel()

    companion object {
        private const val TOSS_TRANSIENTS = 3

        // Builds the service with a vibrator output over the application context and the default
        // HandlerScheduler.
        fun create(context: Context, engine: HarmonyEngine): HapticService =
            HapticService(engine, VibratorHapticOutput(context.applicationContext))
    }
}
