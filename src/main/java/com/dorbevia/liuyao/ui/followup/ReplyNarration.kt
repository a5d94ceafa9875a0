/*
 * Reads a reply aloud by splitting its text into phrases, fetching synthesized audio for each
 * phrase in turn from DialogueService.speech, and playing each clip through a MediaPlayer that
 * reads from memory. ReplyNarration exposes Compose state (playing, message) for the UI, and a
 * generation counter lets a newer play or stop disown an older job. rememberReplyNarration ties
 * one controller to a reply id and stops it on pause, off-top routes or disposal. speechPermission
 * puts playback behind a one-time consent panel.
 */
package com.dorbevia.liuyao.ui.followup

import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorbevia.liuyao.model.Panel
import com.dorbevia.liuyao.net.DialogueService
import com.dorbevia.liuyao.ui.LocalRouteOnTop
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class ReplyNarration(
    private val scope: CoroutineScope,
    private val identity: () -> String,
) {
    var playing by mutableStateOf(false)
        private set
    var message by mutableStateOf("")
        private set

    private var job: Job? = null
    /**
     * Every stop increments this. A job captures the value at launch and writes playing or message
     * only while it still matches, so a cancelled job's finally cannot clear the state of the job
     * that replaced it.
     */
    private var generation = 0

    fun stop() {
        generation += 1
        job?.cancel()
        playing = false
        message = ""
    }

    fun play(text: String) {
        stop()
        if (text.isBlank()) return
        // Example: stop makes generation 3, so this job's token is 3. A later play calls stop,
        // which makes it 4, so this job's finally sees 3 ≠ 4 and leaves playing untouched.
        val token = generation
        playing = true
        job = scope.launch {
            try {
                for (phrase in speechPhrases(text)) {
                    // Phrases are fetched and played strictly in sequence, so each request waits
                    // until the previous clip finishes.
                    playClip(DialogueService.speech(identity(), phrase))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stop is not reported as a failure message.
                throw e
            } catch (_: Exception) {
                // Any other failure ends the whole narration, and the remaining phrases are
                // skipped.
                if (token == generation) message = "这次朗读未接通，可以稍后重试。"
            } finally {
                if (token == generation) playing = false
            }
        }
    }

    // Splits the text into chunks of at most 550 chars, cutting after punctuation where possible.
    private fun speechPhrases(text: String): Sequence<String> = sequence {
        val chars = text.trim()
        var start = 0
        while (start < chars.length) {
            var end = minOf(start + 550, chars.length)
            if (end < chars.length) {
                // Searches backward from end - 1. A match before start is rejected, and the chunk
                // is then cut hard at 550. If char 549 is a high surrogate, the cut moves to 549
                // so a surrogate pair is never split.
                val boundary = chars.lastIndexOfAny(charArrayOf('。', '！', '？', '；', '\n', '，'), end - 1)
                if (boundary >= start) end = boundary + 1 else if (chars[end - 1].isHighSurrogate()) end -= 1
            }
            yield(chars.substring(start, end))
            start = end
            // Skips whitespace after a cut so the next phrase does not begin with a newline or
            // spaces.
            while (start < chars.length && chars[start].isWhitespace()) start += 1
        }
    }

    private suspend fun playClip(audio: ByteArray) {
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(
                object : MediaDataSource() {
                    override fun getSize(): Long = audio.size.toLong()

                    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
                        // A position outside the array returns -1, which signals end of data.
                        if (position !in audio.indices) return -1
                        // Clamps to the bytes left. Example: a 12000-byte clip read at position
                        // 10000 with size 4096 returns 2000.
                        val count = minOf(size, audio.size - position.toInt())
                        audio.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
                        return count
                    }

                    override fun close() = Unit
                },
            )
            // Suspends until completion or error. The prepared clip starts only if the coroutine
            // is still active.
            suspendCancellableCoroutine { continuation ->
                player.setOnPreparedListener { prepared ->
                    if (continuation.isActive) prepared.start()
                }
                player.setOnCompletionListener {
                    if (continuation.isActive) continuation.resume(Unit)
                }
                player.setOnErrorListener { _, _, _ ->
                    if (continuation.isActive) continuation.resumeWithException(IllegalStateException("playback"))
                    // Returning true marks the error handled, so the completion listener is not
                    // also invoked.
                    true
                }
                player.prepareAsync()
            }
        } finally {
            // Runs on completion, error or cancellation, so cancelling the job from stop also
            // halts playback.
            player.release()
        }
    }
}

/**
 * 为指定回复 id 创建并记住朗读控制器；离开前台（ON_PAUSE）、路由不在顶层或退出组合时停止朗读。
 */
@Composable
fun rememberReplyNarration(id: String): ReplyNarration {
    val services = LocalServices.current
    val scope = rememberCoroutineScope()
    // Keyed on id, so a new reply gets a fresh controller. The effect below, keyed on narration,
    // stops the old one.
    val narration = remember(id) { ReplyNarration(scope) { services.clientId() } }

    // 生命周期进入 ON_PAUSE 时停止朗读；效果销毁时移除观察者并停止。
    val owner = LocalLifecycleOwner.current
    val routeOnTop = LocalRouteOnTop.current
    // A change to any key disposes the previous effect, stopping narration, before re-registering.
    DisposableEffect(owner, routeOnTop, narration) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_PAUSE) narration.stop()
        }
        // 当前路由不在顶层时立即停止朗读
        if (!routeOnTop) narration.stop()
        owner.lifecycle.addObserver(obs)
        onDispose { owner.lifecycle.removeObserver(obs); narration.stop() }
    }
    return narration
}

/**
 * 返回一个接收 proceed 的函数：总授权未同意或处于青少年模式时不做任何事；
 * 已同意 AI 人声朗读（replySpeechConsent）时直接调用 proceed；
 * 否则弹出「使用 AI 人声朗读？」面板，同意后记录 replySpeechConsent=true 并调用 proceed。
 */
@Composable
fun speechPermission(): (proceed: () -> Unit) -> Unit {
    val services = LocalServices.current
    val model = LocalModel.current
    return remember(services, model) {
        { proceed: () -> Unit ->
            // 未授权或青少年模式时不弹面板、不调用 proceed
            if (services.consent.granted && !model.settings.teenMode) {
                // Consent is stored once in prefs, so later calls skip the panel. Cancelling the
                // panel neither records anything nor proceeds.
                if (services.prefs.getBoolean("replySpeechConsent", false)) proceed()
                else model.showPanel(Panel(
                    title = "使用 AI 人声朗读？",
                    message = "要朗读的回复文字会发送到云端合成为声音，不保存。",
                    confirm = "同意使用", cancel = "暂不开启",
                    onConfirm = { services.prefs.edit().putBoolean("replySpeechConsent", true).apply(); proceed() },
                ))
            }
        }
    }
}
