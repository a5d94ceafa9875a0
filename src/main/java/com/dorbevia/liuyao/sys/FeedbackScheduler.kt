package com.dorbevia.liuyao.sys

/** Clock and delayed-action source for feedback. */
interface FeedbackScheduler {
    /**
     * Milliseconds, on the same scale as the delays given to later.
     */
    val now: Double
    val pending: Int
    fun later(milliseconds: Double, action: () -> Unit)
    /**
     * Drops every action that has not run yet.
     */
    fun cancel()
}
