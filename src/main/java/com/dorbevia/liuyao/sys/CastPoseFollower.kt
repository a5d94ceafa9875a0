package com.dorbevia.liuyao.sys

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.setValue

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.getDouble
import com.dorbevia.liuyao.engine.getFlag

/**
 * Smooths tilt targets through the engine's TiltBlend. A release can snap the
 * pose back to upright and hold off new samples for a while.
 */
class CastPoseFollower(engine: HarmonyEngine) {

    var x by mutableDoubleStateOf(0.0)
        private set
    var y by mutableDoubleStateOf(0.0)
        private set

    private val blend = engine.newObject("engine/shake", "TiltBlend")
    private var following = false
    /**
     * A value of 0.0 means no hold; release(1000.0, 400.0, false) drops samples with at below
     * 1400.0.
     */
    private var returnUntil = 0.0

    /**
     * Feeds one target sample into the blend. Ignored while not allowed or
     * before the return window has ended.
     */
    fun receive(targetX: Double, targetY: Double, at: Double, allowed: Boolean) {
        // Clearing following here makes the next accepted sample reseed the blend.
        if (!allowed || at < returnUntil) {
            following = false
            return
        }
        if (!following) {
            // Seeding from the current pose starts the blend where the pose stands, which is 0,0
            // after a release, so it does not jump.
            blend.invoke("reset", x, y)
            following = true
        }
        if (getFlag(blend.invoke("sample", targetX, targetY, at))) {
            x = getDouble(blend["x"])
            y = getDouble(blend["y"])
        }
    }

    /** Stops following; unless the pose is kept, snaps upright and ignores samples until at + duration. */
    fun release(at: Double, duration: Double, keepPose: Boolean) {
        following = false
        // With keepPose, x, y and any earlier return window stay as they are.
        if (keepPose) return
        returnUntil = at + duration
        x = 0.0
        y = 0.0
    }

    fun close() = blend.close()
}
