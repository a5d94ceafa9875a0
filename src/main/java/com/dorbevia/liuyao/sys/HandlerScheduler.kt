/*
 * Runs delayed actions on the main looper and keeps each posted Runnable in a set until it runs or
 * is cancelled, so pending counts waiting tasks. now uses uptimeMillis, which does not advance
 * during deep sleep.
 */
package com.dorbevia.liuyao.sys

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/** Main-looper scheduler that tracks pending tasks so they can be cancelled. */
class HandlerScheduler : FeedbackScheduler {
    private val main = Handler(Looper.getMainLooper())
    private val tasks = mutableSetOf<Runnable>()

    override val now: Double get() = SystemClock.uptimeMillis().toDouble()
    override val pending: Int get() = tasks.size

    override fun later(milliseconds: Double, action: () -> Unit) {
        lateinit var task: Runnable
        // The task removes itself before running the action, so an action that reads pending or
        // schedules more sees a current count.
        task = Runnable { tasks.remove(task); action() }
        tasks.add(task)
        // The delay is truncated to whole milliseconds and negative values become 0, so 12.9
        // becomes 12 and -5 becomes 0.
        main.postDelayed(task, milliseconds.toLong().coerceAtLeast(0))
    }

    override fun cancel() {
        tasks.forEach(main::removeCallbacks)
        tasks.clear()
    }
}
