/*
 * Turns three sensor streams from a CastMotionSource into shake and tilt callbacks by passing each
 * sample through an engine object from "engine/shake". start stores the callbacks and then starts
 * or stops the accelerometer, gyro and gravity streams according to the gestures and motion flags.
 * Each stream has an active flag and an epoch counter. A listener drops any sample that arrives
 * after its stream was stopped or restarted. Gyro and gravity both report through onTilt, and
 * gravity takes priority while its last sample is recent.
 */
package com.dorbevia.liuyao.sys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.JsObject
import com.dorbevia.liuyao.engine.getDouble
import com.dorbevia.liuyao.engine.getFlag

import kotlin.math.abs

/** Shake/tilt gesture gate plus the bounded gravity-tilt animation source. */
class CastMotionService(private val source: CastMotionSource, engine: HarmonyEngine) {

    /**
     * Engine shake detector; each accelerometer sample goes to its sample method, and a set flag
     * in the result fires onShake.
     */
    private val detector = engine.newObject(
        "engine/shake", "ShakeDetector",
        listOf(2.3, 600),
    )
    /**
     * Engine tilt state fed by gyro x, y and timestamp; its x and y are published only when a
     * sample reports movement and gravity is not recent.
     */
    private val tilt = engine.newObject(
        "engine/shake", "ShellTilt",
        listOf(
            8,
            180,
            0.02,
        ),
    )
    /**
     * Engine gravity pose fed by x, y, z and timestamp; the gyro listener reads its "at" property
     * to judge how recent gravity is.
     */
    private val pose = engine.newObject(
        "engine/shake", "GravityTilt", listOf(8),
    )

    /** Whether the accelerometer stream for shake gestures is running. */
    var active by mutableStateOf(false)
        private set

    /**
     * Unlike active, these are plain fields, so composition does not observe their changes.
     */
    var gyroActive = false
        private set
    var gravityActive = false
        private set

    /**
     * A start captures the counter after incrementing it, and every stop increments it again. For
     * example, a start captures 1, a stop makes it 2 and a restart captures 3, so a late sample
     * for the first listener sees 1 != 3 and returns.
     */
    private var accelerationEpoch = 0
    private var gyroEpoch = 0
    private var gravityEpoch = 0

    /**
     * Replaced on every start and reset to no-ops by stop.
     */
    private var onShake: () -> Unit = {}
    private var onTilt: (x: Double, y: Double) -> Unit = { _, _ -> }

    fun start(
        motion: Boolean,
        gestures: Boolean,
        onShake: () -> Unit,
        onTilt: (x: Double, y: Double) -> Unit,
    ) {
        this.onShake = onShake
        this.onTilt = onTilt
        // A stream that is already running is left alone, so calling start again only swaps the
        // callbacks.
        if (gestures && !active) {
            detector.invoke("reset")
            val epoch = ++accelerationEpoch
            // active takes the registration result, so a failed registration leaves the stream
            // marked off and its listener ignores everything.
            active = source.startAcceleration { sample ->
                if (!active || accelerationEpoch != epoch) return@startAcceleration
                if (sample == null) stopAcceleration()
                else if (getFlag(
                        detector.invoke("sample", sample.x, sample.y, sample.z, sample.at)
                    )
                ) this.onShake()
            }
        } else if (!gestures) {
            // Runs even when the stream was never started; it still bumps the epoch and resets the
            // detector.
            stopAcceleration()
        }

        if (motion && !gyroActive) {
            tilt.invoke("reset")
            val epoch = ++gyroEpoch
            gyroActive = source.startGyro { sample ->
                if (!gyroActive || gyroEpoch != epoch) return@startGyro
                if (sample == null) {
                    stopGyro()
                    return@startGyro
                }
                val moved = getFlag(tilt.invoke("sample", sample.x, sample.y, sample.at))
                // For example, if gravity is on and the pose was last sampled at 1000 ms, a gyro
                // move at 1150 ms (150 ms apart) is withheld, while one at 1250 ms is published.
                val poseAt = getDouble(pose["at"])
                // Gyro tilt is published only while gravity is off, has no sample yet,
                // or its last sample is more than 200 ms away.
                if (moved && (!gravityActive || poseAt < 0 || abs(sample.at - poseAt) > 200)) publish(tilt)
            }
        } else if (!motion) {
            stopGyro()
        }

        // Gyro and gravity both follow the motion flag, so they start and stop together.
        if (motion && !gravityActive) {
            pose.invoke("reset")
            val epoch = ++gravityEpoch
            gravityActive = source.startGravity { sample ->
                if (!gravityActive || gravityEpoch != epoch) return@startGravity
                if (sample == null) stopGravity()
                else if (getFlag(pose.invoke("sample", sample.x, sample.y, sample.z, sample.at)))
                    publish(pose)
            }
        } else if (!motion) {
            stopGravity()
        }
    }

    /**
     * Reads x and y from whichever engine object just reported movement.
     */
    private fun publish(value: JsObject) {
        onTilt(getDouble(value["x"]), getDouble(value["y"]))
    }

    /**
     * Clears only the gyro tilt state, not the gravity pose; with notify, listeners receive an
     * upright (0, 0).
     */
    fun resetTilt(notify: Boolean = true) {
        tilt.invoke("reset")
        if (notify) onTilt(0.0, 0.0)
    }

    /**
     * The epoch is bumped before the active check, so the current listener closure is invalidated
     * even when the stream is already marked off.
     */
    private fun stopAcceleration() {
        ++accelerationEpoch
        if (active) {
            active = false
            source.stopAcceleration()
        }
        detector.invoke("reset")
    }

    /**
     * Ends with resetTilt(), so every gyro stop reports (0, 0) to the current onTilt.
     */
    private fun stopGyro() {
        ++gyroEpoch
        if (gyroActive) {
            gyroActive = false
            source.stopGyro()
        }
        resetTilt()
    }

    private fun stopGravity() {
        ++gravityEpoch
        if (gravityActive) {
            gravityActive = false
            source.stopGravity()
        }
        pose.invoke("reset")
    }

    /** Stops all sensor streams and clears the callbacks. */
    fun stop() {
        stopAcceleration()
        stopGravity()
        // stopGyro runs before the callbacks are cleared, so the old onTilt still receives the
        // final (0, 0).
        stopGyro()
        onShake = {}
        onTilt = { _, _ -> }
    }

    /**
     * Stops all streams before closing the engine objects that their listeners use.
     */
    fun close() {
        stop()
        detector.close()
        tilt.close()
        pose.close()
    }
}
