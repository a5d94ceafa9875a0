/*
 * Implements the hold-to-talk key and the live caption shown while it records. VoiceKey runs
 * voiceKeyGesture once per touch, and both share the contact state: the gesture sets it on
 * touch-down and clears it on exit. After 180 ms of holding, the gesture calls begin, which asks
 * for microphone permission and then starts CloudVoiceInput. While the finger moves, the gesture
 * reports slide-up cancel intent through onDiscard, and the caller passes it back as voiceActive,
 * or as discarding for LiveVoiceCaption, which only reads voice's caption, levels and review.
 */
package com.dorbevia.liuyao.ui.followup

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.net.CloudVoiceInput
import com.dorbevia.liuyao.sys.PermissionBroker
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.LocalServices
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/** 按住说话手势：短按只给提示；按住超过 180ms 开始录音，松手发送，上滑越过阈值则切换为取消。 */
private suspend fun AwaitPointerEventScope.voiceKeyGesture(
    voice: CloudVoiceInput,
    services: AppServices,
    onDiscard: (Boolean) -> Unit,
    contact: MutableState<Boolean>,
    begin: State<() -> Unit>,
) {
    // pressed means begin was called and released means voice.release ran, so the finally block
    // cancels only a recording whose gesture ended any other way.
    var pressed = false
    var released = false
    try {
        val down = awaitFirstDown()
        down.consume()
        contact.value = true
        // quick is null if the finger is still down after 180 ms, true if it was lifted, and false
        // if the pointer was cancelled.
        val quick = withTimeoutOrNull(180) { waitForUpOrCancellation() != null }
        // A cancelled pointer (false) returns with no hint.
        if (quick != null) {
            // 180ms 内抬起：不开始录音，仅提示按住说话。
            if (quick) voice.message = "按住说话，松开发送"
            return
        }
        // Reading begin.value at call time picks up the latest lambda even though this gesture
        // loop is not restarted on recomposition.
        begin.value()
        pressed = true
        // 以最初按下点为基准：上滑超过 48dp 切换为取消意图，回落则切回；
        // 手指抬起即结束录音，出现多指按下或指针丢失则放弃本次录音。
        var discarding = false
        while (true) {
            val event = awaitPointerEvent()
            // Losing the original pointer ends the loop without release, so finally cancels the
            // recording.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (change.isConsumed || event.changes.count { it.pressed } > 1) break
            // Upward movement lowers y. For example, at density 2 the threshold is 96 px, so a
            // press at y=400 moved to y=300 gives 100 > 96 and means discard.
            val discard = down.position.y - change.position.y > 48.dp.toPx()
            // Haptics and the callback fire only when the intent flips, and only while Recording;
            // before recording starts, discarding stays unchanged.
            if (discard != discarding && voice.phase == CloudVoiceInput.Phase.Recording) {
                services.feedback.haptic.play(AppHaptics.swipeThreshold)
                onDiscard(discard)
                discarding = discard
            }
            if (!change.pressed) {
                change.consume()
                // Sends or discards according to the intent at the moment of lift.
                voice.release(discarding)
                released = true
                break
            }
            change.consume()
        }
    } finally {
        // finally also runs when the coroutine is cancelled, for example when pointerInput
        // restarts after voice or enabled changes.
        if (pressed && !released && voice.phase == CloudVoiceInput.Phase.Recording) voice.cancel()
        // Clearing contact stops a still-pending permission request from starting a recording.
        contact.value = false
        // Resets the cancel intent on every exit, including quick taps.
        onDiscard(false)
    }
}

/**
 * 按住说话键：按住超过 180ms 时经 PermissionBroker 申请麦克风权限并开始录音，松手发送，上滑取消。
 * voiceActive 是上滑取消的意图，手势经 onVoiceActiveChange 回报。
 */
@Composable
internal fun VoiceKey(
    voice: CloudVoiceInput,
    enabled: Boolean,
    hints: List<String>,
    voiceActive: Boolean,
    onVoiceActiveChange: (Boolean) -> Unit,
    onTranscript: (String, Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val services = LocalServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contact = remember { mutableStateOf(false) }
    // The pointerInput block is keyed only on voice and enabled, so rememberUpdatedState keeps
    // begin's captured hints and onTranscript current.
    val begin = rememberUpdatedState<() -> Unit> {
        // Undispatched, so an already granted permission starts recording within this press.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            val granted = PermissionBroker.request(context, arrayOf(Manifest.permission.RECORD_AUDIO))
            // A permission dialog that outlasts the press starts nothing.
            if (granted && contact.value) voice.start(services.clientId(), hints, onTranscript)
            else if (!granted) voice.message = "没有麦克风权限，可以改用键盘输入。"
        }
    }
    Box(
        modifier
            .heightIn(min = 52.dp)
            .clip(CircleShape)
            .background(if (voiceActive) AppColor.cinnabarHi else if (contact.value) AppColor.accent else AppColor.ink2)
            .pointerInput(voice, enabled) {
                // When enabled is false, the block installs no gesture handling at all.
                if (enabled) awaitEachGesture { voiceKeyGesture(voice, services, onVoiceActiveChange, contact, begin) }
            }
            .semantics { contentDescription = "按住说话" }
            .testTag("followup-voice"),
        contentAlignment = Alignment.Center,
    ) {
        GlyphText(
            if (contact.value) "松开发送" else "按住说话",
            Face.BodyStrong,
            AppTheme.fs(15f),
            if (contact.value || voiceActive) AppColor.onAccent else if (enabled) AppColor.moon else AppColor.moon3,
        )
    }
}

/** 录音中的实时字幕：转写文字、音量条，以及松手发送或上滑取消的提示。 */
@Composable
internal fun LiveVoiceCaption(voice: CloudVoiceInput, discarding: Boolean, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(horizontal = AppSpace.pageGutter),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        GlyphText(
            voice.caption.ifEmpty { "正在听…" },
            Face.Body,
            AppTheme.fs(19f),
            if (voice.caption.isEmpty()) AppColor.moon3 else AppColor.moon,
            Modifier.testTag("followup-caption"),
            textAlign = TextAlign.Center,
        )
        Row(Modifier.height(24.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            for (level in voice.levels) {
                // Each bar's height runs from 15% of 24 dp upward: a level of 0 gives 3.6 dp and a
                // level of 1 gives the full 24 dp.
                Box(Modifier.width(3.dp).fillMaxHeight(0.15f + 0.85f * level).background(AppColor.gold, CircleShape))
            }
        }
        GlyphText(
            if (discarding) "松开手指，取消发送" else voice.review.ifEmpty { "松开发送，上滑取消" },
            Face.BodyStrong,
            AppTheme.fs(13f),
            if (discarding) AppColor.cinnabarHi else AppColor.moon2,
        )
    }
}
