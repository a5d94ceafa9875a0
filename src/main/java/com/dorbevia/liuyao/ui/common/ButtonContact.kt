/*
 * Keeps a button's pressed look for a minimum time and holds back a too-quick click until then. A
 * gesture loop sets pressed and downAt on touch down and ends the contact early on movement or
 * interference. The clickable handler then uses remaining(), which reads downAt, to run onClick at
 * once or from a coroutine.
 */
package com.dorbevia.liuyao.ui.common

import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.isOutOfBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 维持“已按下”至少 100 毫秒；过早的点击会延迟到该时长结束后再执行。reduced 为真时不做延迟。 */
class ButtonContact(private val scope: CoroutineScope) {
    private val pressedState = mutableStateOf(false)
    var pressed by pressedState
        private set
    /**
     * Uptime of the current press; null when there is no contact, which makes remaining() return
     * 0.
     */
    private var downAt: Long? = null
    private var releaseJob: Job? = null
    private var clickJob: Job? = null

    private fun clearContact() {
        releaseJob?.cancel()
        pressed = false
        downAt = null
    }

    /**
     * Unlike clearContact, also drops a pending delayed click.
     */
    fun cancel() {
        clearContact()
        clickJob?.cancel()
    }

    /** 距最短按下时长（100 毫秒）结束还剩多少毫秒。 */
    private fun remaining(): Long {
        val downAt = downAt ?: return 0
        // With the 100 ms minimum, a press at 1000 checked at 1030 leaves 70; checked at 1150 it
        // clamps to 0.
        return (MIN_FEEDBACK_MS - (SystemClock.uptimeMillis() - downAt)).coerceAtLeast(0)
    }

    private fun release(reduced: Boolean) {
        val left = remaining()
        if (reduced || left == 0L) clearContact()
        else releaseJob = scope.launch {
            delay(left)
            pressed = false
            downAt = null
        }
    }

    fun modifier(
        enabled: Boolean,
        reduced: Boolean,
        role: Role,
        label: String?,
        onClick: () -> Unit,
    ): Modifier {
        return Modifier
            .pointerInput(enabled, reduced) {
                if (enabled) awaitEachGesture {
                    // The Initial pass sees the down before child elements do.
                    val down = awaitFirstDown(requireUnconsumed = true, pass = PointerEventPass.Initial)
                    // Cancels a delayed release left from the previous tap so it cannot switch off
                    // this new press.
                    clearContact()
                    downAt = SystemClock.uptimeMillis()
                    pressed = true
                    var complete = false
                    try {
                        while (true) {
                            val event = awaitPointerEvent(PointerEventPass.Initial)
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            val moved = (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                            // Slop movement, consumption elsewhere, a second finger or leaving the
                            // bounds all abandon the press without the delayed release.
                            if (moved || change.isConsumed || event.changes.count { it.pressed } > 1 ||
                                change.isOutOfBounds(size, extendedTouchPadding)
                            ) break
                            if (!change.pressed) {
                                complete = true
                                break
                            }
                            // A child that consumes a move, such as a scroll, ends the press.
                            val childPass = awaitPointerEvent(PointerEventPass.Final)
                            if (childPass.changes.any { it.isConsumed && it.position != it.previousPosition }) break
                        }
                    } finally {
                        // Only a clean lift keeps the pressed look for the rest of the minimum
                        // time.
                        if (complete) release(reduced) else clearContact()
                    }
                }
            }
            .clickable(
                interactionSource = null,
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                role = role,
                onClick = {
                    if (clickJob?.isActive != true) {
                        // Example: a 30 ms tap leaves 70, so onClick runs 70 ms later; clicks
                        // during that wait are dropped by the check above.
                        val left = if (reduced) 0L else remaining()
                        if (left == 0L) onClick()
                        else clickJob = scope.launch {
                            delay(left)
                            onClick()
                        }
                    }
                },
            )
    }
}
