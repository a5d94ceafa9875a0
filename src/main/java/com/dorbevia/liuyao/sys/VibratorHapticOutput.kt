/*
 * Plays haptic feedback on the device vibrator from two kinds of request: named presets and JSON
 * vibration files read from app assets. Presets map to composed primitives, with predefined
 * effects as the substitute when primitives are unsupported. Files become either a click-primitive
 * sequence or an amplitude waveform. Both paths end in vibrate, or in fallback when no effect
 * results or playback throws. Parsed file effects are cached per path, but getOrPut treats a
 * stored null as absent, so files that yield null are parsed again on each request.
 */
package com.dorbevia.liuyao.sys

import android.content.Context
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getDouble
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.engine.parseJson
import com.dorbevia.liuyao.theme.HapticSpec
import kotlinx.serialization.json.JsonElement

/** 振动马达后端:预设 id → 触觉原语;自定义 file → 解析 JSON 振动文件 → 原语序列或波形;API 33+ 以 USAGE_TOUCH 振动。无原语硬件降级为预定义效果或单脉冲。 */
class VibratorHapticOutput(context: Context) : HapticOutput {
    /**
     * API 31+ takes the default vibrator from VibratorManager. Older releases ask for Vibrator
     * directly. In both cases !! throws if the service is missing.
     */
    private val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= 31) {
        context.getSystemService(VibratorManager::class.java)!!.defaultVibrator
    } else {
        @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)!!
    }

    override val available: Boolean get() = vibrator.hasVibrator()

    override fun preset(spec: HapticSpec) { fire(spec) }

    override fun pattern(file: String) { fireFile(file) }

    /**
     * This cancels the whole vibrator, so it also stops any preset or file effect still playing.
     */
    override fun stopCharge() { vibrator.cancel() }

    override fun stopAll() { vibrator.cancel() }

    /** API 33+ 以 USAGE_TOUCH 用途振动 */
    private fun vibrate(effect: VibrationEffect) {
        if (Build.VERSION.SDK_INT >= 33) {
            vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH))
        } else {
            @Suppress("DEPRECATION") vibrator.vibrate(effect)
        }
    }

    private val files = HashMap<String, VibrationEffect?>()
    private val assets = context.assets
    /** 降级次数 —— 每次降级播放 18ms 单脉冲 */
    var fallbacks = 0
        private set

    /**
     * Each degraded request increments the counter once, then plays an 18ms pulse at default
     * amplitude.
     */
    private fun fallback() { fallbacks++; vibrate(VibrationEffect.createOneShot(18, VibrationEffect.DEFAULT_AMPLITUDE)) }

    /**
     * The version check short-circuits first, so areAllPrimitivesSupported, which needs API 30, is
     * never called on older devices.
     */
    private fun primitiveSupported(p: Int) =
        Build.VERSION.SDK_INT >= 30 && vibrator.areAllPrimitivesSupported(p)

    private fun composition(p: Int, scale: Float, count: Int = 1, gapMs: Int = 0): VibrationEffect? {
        if (!primitiveSupported(p)) return null
        val c = VibrationEffect.startComposition()
        // Only the first primitive starts immediately. For example, count 3 with gap 60 gives
        // tick, 60ms, tick, 60ms, tick.
        repeat(count) { i -> c.addPrimitive(p, scale, if (i == 0) 0 else gapMs) }
        return c.compose()
    }

    private fun fire(spec: HapticSpec) {
        if (spec.kind == "file") { fireFile(spec.file!!); return }
        // Only the slide preset passes count on; the other presets ignore repeats.
        val count = spec.repeats ?: 1
        // 预设 id → 触觉原语;不支持原语时降级为预定义效果
        val effect = when (spec.constant) {
            "haptic.slide.light"       -> composition(PRIMITIVE_TICK, 0.8f, count, 60)
                ?: VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
            "haptic.threshold",
            "haptic.clock.timer"       -> composition(PRIMITIVE_TICK, 1.0f)
                ?: VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
            "haptic.long_press.medium" -> composition(PRIMITIVE_CLICK, 0.7f)
                ?: VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK)
            "haptic.effect.soft"       -> composition(PRIMITIVE_LOW_TICK, 1.0f)
                ?: VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
            "haptic.notice.warning"    -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_DOUBLE_CLICK)
            "haptic.notice.success"    -> VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
            else -> null
        }
        // Unknown constants give a null effect, so they take the single-pulse fallback, as does
        // any exception thrown while vibrating.
        try { if (effect != null) vibrate(effect) else fallback() } catch (e: Exception) { fallback() }
    }

    private fun fireFile(file: String) {
        val effect = files.getOrPut(file) { runCatching { parseFile(file) }.getOrNull() }
        try { if (effect != null) vibrate(effect) else fallback() } catch (e: Exception) { fallback() }
    }

    /** 解析振动文件 Channels[].Pattern[].Event。两条路径:
     *  ① 有 transient 事件且支持 CLICK 原语 → transient 的原语序列
     *  ② 否则(需振幅控制)transient 粗化为 12ms 脉冲,连续事件按 50ms 步进采样 Curve,合成 waveform */
    private fun parseFile(file: String): VibrationEffect? {
        val root = parseJson(assets.open(file).use { String(it.readBytes(), Charsets.UTF_8) })
        // Events from every channel and pattern are merged into one list in file order, and both
        // paths below walk them in that order.
        val events = getList(get(root, "Channels")).flatMap { getList(get(it, "Pattern")) }
            .map { get(it, "Event") }
        val transients = events.filter { getText(get(it, "Type")) == "transient" }
        if (transients.isNotEmpty() && primitiveSupported(PRIMITIVE_CLICK)) {
            val c = VibrationEffect.startComposition()
            var prevMs = 0
            for (t in transients) {
                val startMs = getDouble(get(t, "StartTime")).toInt()
                // Intensity is read on a 0–100 scale, so 65 becomes 0.65, clamped to 0..1.
                val scale = (getDouble(get(get(t, "Parameters"), "Intensity")) / 100.0).toFloat().coerceIn(0f, 1f)
                // The delay is measured from the previous transient's start. For example, starts
                // of 0, 80 and 200 give delays of 0, 80 and 120.
                c.addPrimitive(PRIMITIVE_CLICK, scale, startMs - prevMs)
                prevMs = startMs
            }
            return c.compose()
        }
        // Returning null here makes fireFile play the fallback pulse.
        if (!vibrator.hasAmplitudeControl()) return null
        // ② 波形路径:事件间空隙补 0 振幅
        val timings = ArrayList<Long>(); val amps = ArrayList<Int>()
        var cursorMs = 0L
        for (e in events) {
            val startMs = getDouble(get(e, "StartTime")).toLong()
            // A gap before an event becomes a silent segment. For example, a cursor at 12 and a
            // next start at 100 insert 88ms at amplitude 0.
            if (startMs > cursorMs) { timings += startMs - cursorMs; amps += 0; cursorMs = startMs }
            val intMax = getDouble(get(get(e, "Parameters"), "Intensity")) / 100.0
            if (getText(get(e, "Type")) == "transient") {
                // A transient with intensity 50 becomes 12ms at amplitude 127.
                timings += 12; amps += (intMax * 255.0).toInt().coerceIn(1, 255); cursorMs += 12
            } else {
                val durMs = getDouble(get(e, "Duration")).toLong()
                val curve = getList(get(get(e, "Parameters"), "Curve"))
                // 50ms 步进采样 Curve
                var ms = 0L
                while (ms < durMs) {
                    val intensity = interpolate(curve, ms.toDouble())
                    // The last step is clipped to what remains, so a 120ms event yields steps of
                    // 50, 50 and 20. The floor of 1 keeps continuous segments from going silent.
                    timings += minOf(50L, durMs - ms); amps += (intensity * intMax * 255.0).toInt().coerceIn(1, 255)
                    ms += 50L
                }
                cursorMs += durMs
            }
        }
        // A repeat index of -1 plays the waveform once.
        return VibrationEffect.createWaveform(timings.toLongArray(), amps.toIntArray(), -1)
    }

    private fun interpolate(curve: List<JsonElement>, tMs: Double): Double {
        val pts = curve.map { getDouble(get(it, "Time")) to getDouble(get(it, "Intensity")) }
        // An empty curve means full intensity, 1.0. Times before the first point take that point's
        // intensity.
        if (pts.isEmpty() || tMs <= pts.first().first) return pts.firstOrNull()?.second ?: 1.0
        for (i in 1 until pts.size) {
            val (t0, i0) = pts[i - 1]; val (t1, i1) = pts[i]
            // This is linear interpolation. Points (0, 0.2) and (100, 1.0) give 0.6 at t=50. The
            // divisor floor of 1 avoids dividing by zero when two points share a time.
            if (tMs <= t1) return i0 + (i1 - i0) * (tMs - t0) / (t1 - t0).coerceAtLeast(1.0)
        }
        // Times past the last point hold its intensity.
        return pts.last().second
    }

    private companion object {
        /**
         * These ids go to addPrimitive and areAllPrimitivesSupported as composition primitive ids.
         */
        const val PRIMITIVE_CLICK = 1
        const val PRIMITIVE_TICK = 7
        const val PRIMITIVE_LOW_TICK = 8
    }
}
