package com.dorbevia.liuyao.sys

/**
 * Motion sensor streams. Each start reports whether the stream could be
 * registered.
 */
interface CastMotionSource {
    /** Raw accelerometer stream. */
    fun startAcceleration(receive: (MotionSample) -> Unit): Boolean
    /**
     * The service calls each stop only while its stream is marked active; the device source
     * ignores a stop with nothing registered.
     */
    fun stopAcceleration()

    /** Gravity sensor stream. */
    fun startGravity(receive: (MotionSample) -> Unit): Boolean
    fun stopGravity()

    /** Gyroscope angular velocity, passed on as captured. */
    fun startGyro(receive: (MotionSample) -> Unit): Boolean
    fun stopGyro()
}
