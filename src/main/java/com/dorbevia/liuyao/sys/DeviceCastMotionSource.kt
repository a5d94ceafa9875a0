/*
 * Implements CastMotionSource with Android's SensorManager and keeps at most one registered
 * listener per sensor type, in a map keyed by the type constant. Each SensorEvent becomes a
 * MotionSample. z is 0 for events with fewer than three values, and the nanosecond timestamp is
 * converted to milliseconds. Starting a type that already has a listener unregisters the old one
 * first. Stopping a type with no listener does nothing.
 */
package com.dorbevia.liuyao.sys

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/** Default physical-device implementation backed by Android sensor listeners. */
class DeviceCastMotionSource(context: Context) : CastMotionSource {
    /**
     * May be null; then every start returns false and stop skips unregistering.
     */
    private val manager = context.getSystemService(SensorManager::class.java)
    private val listeners = HashMap<Int, SensorEventListener>()

    private fun start(type: Int, receive: (MotionSample) -> Unit): Boolean {
        val manager = manager ?: return false
        val sensor = manager.getDefaultSensor(type) ?: return false
        // Runs only after the sensor is found. If the new registration then fails, the old
        // listener is already gone and start still returns false.
        stop(type)
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                // The timestamp is in nanoseconds, so 2_500_000_000 ns becomes 2500.0 ms.
                receive(
                    MotionSample(
                        e.values[0].toDouble(),
                        e.values[1].toDouble(),
                        if (e.values.size > 2) e.values[2].toDouble() else 0.0,
                        e.timestamp / 1_000_000.0,
                    )
                )
            }

            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) = Unit
        }
        // The listener is recorded only after successful registration, so stop never unregisters a
        // listener that was never registered.
        if (!manager.registerListener(listener, sensor, SAMPLING_US)) return false
        listeners[type] = listener
        return true
    }

    private fun stop(type: Int) {
        listeners.remove(type)?.let { manager?.unregisterListener(it) }
    }

    override fun startAcceleration(receive: (MotionSample) -> Unit) =
        start(Sensor.TYPE_ACCELEROMETER, receive)

    override fun startGyro(receive: (MotionSample) -> Unit) =
        start(Sensor.TYPE_GYROSCOPE, receive)

    override fun startGravity(receive: (MotionSample) -> Unit) =
        start(Sensor.TYPE_GRAVITY, receive)

    override fun stopAcceleration() = stop(Sensor.TYPE_ACCELEROMETER)
    override fun stopGyro() = stop(Sensor.TYPE_GYROSCOPE)
    override fun stopGravity() = stop(Sensor.TYPE_GRAVITY)

    private companion object {
        // The sampling period is given in microseconds, and the system may deliver events faster
        // or slower than requested.
        const val SAMPLING_US = 20_000 // 50 Hz
    }
}
