package com.dorbevia.liuyao.sys

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import androidx.core.content.ContextCompat
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.getDouble
import com.dorbevia.liuyao.theme.AppSound
import java.util.Calendar
import kotlin.math.max

/**
 * Plays the app's sound effects and the ambient loop. It owns eligibility (on + foreground + normal ringer), named loop
 * ownership, and cancellation of deferred sounds; [SoundOutput] owns the audio APIs and the haptic budget owns gain.
 */
class SoundService(
    private val engine: HarmonyEngine,
    private val output: SoundOutput,
    private val scheduler: FeedbackScheduler = HandlerScheduler(),
    private val ambientScheduler: FeedbackScheduler = HandlerScheduler(),
    private val hour: () -> Int = { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) },
    private val variant: () -> Int = { (0..2).random() },
    private val ringerNormal: () -> Boolean = { true },
) {
    private var enabled = false
    private var foreground = false
    private var ambientWanted = "off"
    private val loops = mutableMapOf<String, Int>()
    var plays = 0
        private set
    private var writingEpoch = 0

    /**
     * Whether sounds are eligible to play: enabled by Settings, foreground, and on a normal ringer.
     */
    val eligible: Boolean get() = enabled && foreground && ringerNormal()

    /**
     * Apply the current sound/ambient/foreground inputs. When sound becomes ineligible everything stops immediately
     * through [stopAll]; the ambient loop then follows [ambientWanted].
     */
    fun configure(soundOn: Boolean, ambient: String, foreground: Boolean) {
        this.enabled = soundOn
        this.foreground = foreground
        this.ambientWanted = ambient
        if (!eligible) stopAll()
        applyAmbient()
    }

    // Re-applies eligibility with unchanged inputs, for ringer-mode changes.
    fun refreshOutput() {
        if (!eligible) stopAll()
        applyAmbient()
    }

    /**
     * A value snapshot of the playback counters, so the UI can expose playback state without holding the service.
     */
    data class Status(
        val loaded: Int,
        val active: Int,
        val loops: Int,
        val scheduled: Int,
        val plays: Int,
        val eligible: Boolean,
        val ambient: Boolean,
        val ambientGain: Double,
    )

    fun status(): Status = Status(
        loaded = output.loaded.size,
        active = output.active,
        loops = loops.size,
        scheduled = scheduler.pending,
        plays = plays,
        eligible = eligible,
        ambient = ambientPlaying,
        ambientGain = ambientGain,
    )

    /**
     * Haptic-budget composition: night dimming multiplies the decibel-converted gain.
     */
    fun gain(db: Double): Double {
        val cap = engine.required("engine/hapticbudget", "dbToGain", listOf(db)).getDouble()
        val night = engine.required("engine/hapticbudget", "nightGain", listOf(hour(), 22f, -6f)).getDouble()
        return cap * night
    }

    private fun resolve(name: String): String? {
        if (output.loaded.contains(name)) return name
        // coerceIn keeps an out-of-range variant index from the seam inside VARIANTS.
        val suffix = VARIANTS[variant().coerceIn(0, 2)]
        return "${name}_$suffix".takeIf { it in output.loaded }
    }

    /**
     * A one-shot named sound. [requested] may be an explicit id or a base name resolved to one of the three variants by
     * seam-chosen index; when neither resolves the call is a quiet no-op. Eligibility is checked before every arrival because
     * [configure] may turn audio off after an earlier [later] scheduled this call.
     */
    fun play(requested: String, gainDb: Double = 0.0) {
        if (!eligible) return
        val resolved = resolve(requested) ?: return
        // The qing strike outranks ordinary sounds (1) and loops (0) when the output must choose.
        val priority = if (requested == "sfx_qing_strike") 10 else 1
        // plays counts only sounds the output accepted with an id.
        if (output.play(resolved, gain(gainDb), loop = false, priority = priority) != null) plays++
    }

    private fun later(milliseconds: Double, action: () -> Unit) {
        scheduler.later(milliseconds) {
            if (eligible) action()
        }
    }

    /**
     * A named loop owned by name so [stopLoop]/[stopAll] release it. The coin rattle plays the non-looping charge sound
     * in its place.
     */
    fun startLoop(requested: String, gainDb: Double = 0.0) {
        val coins = requested == "sfx_coins_rattle_loop"
        // The entry stays in loops until stopLoop, even for the one-shot coin charge, so a
        // repeated start for the same name is ignored until then.
        if (!eligible || loops.containsKey(requested)) return
        val resolved = resolve(if (coins) "sfx_coins_charge" else requested) ?: return
        output.play(resolved, gain(gainDb), loop = !coins, priority = 0)?.let { id ->
            loops[requested] = id
            plays++
        }
    }

    fun stopLoop(name: String) {
        loops.remove(name)?.let { output.stop(it) }
    }

    /**
     * Cancel every pending deferral before releasing loops, so a pending late moment cannot play. Returning late never
     * revives audio because [later] rechecks eligibility at arrival.
     */
    fun stopAll() {
        scheduler.cancel()
        // Bumping the epoch makes any brush fade step still queued from the current writing a
        // no-op, so it cannot touch a loop started later.
        writingEpoch++
        loops.values.forEach(output::stop)
        loops.clear()
        output.stopAll()
        // Clears the duck so an ambient restarted later does not start already ducked.
        duckUntil = 0.0
    }

    // --- moments ---

    fun coinsLand() = AppSound.coinLand.forEachIndexed { index, name ->
        later(COIN_STAGGER_MS * index) { play(name, index * -3.0) }
    }

    fun brushStroke(yang: Boolean, secondSegmentDelayMs: Long = 60L) {
        // A yin line draws two brush segments; a yang line draws one.
        play("sfx_brush_stroke"); if (!yang) later(secondSegmentDelayMs.toDouble()) {
            play("sfx_brush_stroke")
        }
    }

    fun reveal(silkDelayMs: Long) {
        // Ambient stays at DUCK_DB until the qing tail ends, then recovers over DUCK_RECOVER_MS;
        // 300 ms after duckUntil the duck is -6 × 0.5 = -3 dB.
        duckUntil =
            ambientScheduler.now + QING_TAIL_MS
        // Applies the duck at once instead of waiting up to one tick; returns early when no
        // ambient is playing.
        updateAmbientVolume()
        play("sfx_qing_strike")
        later(silkDelayMs.toDouble()) { play("sfx_silk_unfurl", -10.0) }
    }

    fun writingStarted() {
        stopLoop("sfx_brush_loop")
        // Each writing captures its own epoch; fade steps from an earlier writing then see a
        // mismatch and leave the new brush loop alone.
        val epoch = writingEpoch + 1
        writingEpoch = epoch
        startLoop("sfx_brush_loop", BRUSH_LOOP_DB)
        // Fade the loop out in six steps over the last BRUSH_FADE_MS of BRUSH_LOOP_MS, then stop it.
        for (step in 1..6) later(
            (step * BRUSH_FADE_MS / 6) + (BRUSH_LOOP_MS - BRUSH_FADE_MS),
        ) {
            // Steps run at 1700 + 50·step ms: 1750, 1800 … 2000 ms, lowering gain by a sixth each
            // time.
            if (epoch != writingEpoch) return@later
            loops["sfx_brush_loop"]?.let {
                output.volume(
                    it,
                    gain(BRUSH_LOOP_DB) * (1.0 - step / 6.0),
                )
            }
            // Step 6 has already set the gain to zero, so stopping here is silent.
            if (step == 6) stopLoop("sfx_brush_loop")
        }
    }

    // --- ambient ---

    var ambientPlaying = false; private set
    var ambientGain = 0.0; private set
    private var ambientStarted = 0.0
    private var duckUntil = 0.0

    private fun applyAmbient() {
        if (eligible && ambientWanted == "guzheng") {
            // If startAmbient fails, ambientPlaying stays false and the next configure or refresh
            // retries.
            if (!ambientPlaying && output.startAmbient()) {
                ambientPlaying = true
                ambientStarted = ambientScheduler.now
                ambientGain = 0.0
                ambientTick()
            }
        } else {
            stopAmbient()
        }
    }

    private fun ambientTick() {
        ambientScheduler.later(AMBIENT_TICK_MS) {
            // stopAmbient clears this flag, which ends the tick chain even if a tick already ran.
            if (ambientPlaying) {
                updateAmbientVolume()
                ambientTick()
            }
        }
    }

    private fun updateAmbientVolume() {
        if (!ambientPlaying) {
            return
        }
        // Catches loss of eligibility between configure calls, such as a ringer read that changed.
        if (!eligible) {
            stopAmbient()
            return
        }
        val now = ambientScheduler.now
        // Fade in over 1.2 s; ducked until duckUntil, then recovering over DUCK_RECOVER_MS.
        val fade = ((now - ambientStarted) / 1200.0).coerceIn(0.0, 1.0)
        val duckDb = if (now <= duckUntil) DUCK_DB else
            DUCK_DB * max(0.0, 1.0 - (now - duckUntil) / DUCK_RECOVER_MS)
        ambientGain = fade * gain(duckDb)
        output.ambientVolume(ambientGain)
    }

    fun stopAmbient() {
        ambientScheduler.cancel()
        output.stopAmbient()
        ambientPlaying = false
        ambientGain = 0.0
    }

    companion object {
        private const val AMBIENT_TICK_MS = 100.0
        private const val BRUSH_FADE_MS = 300.0
        private const val BRUSH_LOOP_DB = -26.0
        private const val BRUSH_LOOP_MS = 2000.0
        private const val COIN_STAGGER_MS = 40.0
        private const val DUCK_DB = -6.0
        private const val DUCK_RECOVER_MS = 600.0
        private const val QING_TAIL_MS = 2500.0
        private val VARIANTS = listOf("a", "b", "c")

        fun create(context: Context, engine: HarmonyEngine): SoundService {
            // The application context keeps the output and receiver from holding the caller's
            // context.
            val app = context.applicationContext
            val audioManager = app.getSystemService(AudioManager::class.java)
            val output = SoundPoolOutput(app)
            // Without an AudioManager the ringer counts as normal, so sound is not silenced.
            val service = SoundService(engine, output, ringerNormal = {
                audioManager == null || audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
            })
            ContextCompat.registerReceiver(
                app,
                object : BroadcastReceiver() {
                    override fun onReceive(receiverContext: Context, intent: Intent) = service.refreshOutput()
                },
                IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            return service
        }
    }
}
