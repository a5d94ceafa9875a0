/*
 * Records 16 kHz mono PCM on a background thread, sends it as binary WebSocket frames and rebuilds
 * a caption from indexed text pieces that the server sends back. All state changes run on the main
 * looper. Listener callbacks and the capture thread post their work there, and each posted block
 * first checks that its Turn is still the current one, so work from a cancelled turn is dropped.
 * Text is handed to the caller only after both release() and the server's "done" reply, and
 * whichever of the two comes second calls deliver. A failure before any text cancels the turn with
 * a message, while a failure after some text keeps the partial caption.
 */
package com.dorbevia.liuyao.net

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/** Streams microphone audio over a WebSocket and collects the live transcript. */
class CloudVoiceInput {
    /**
     * Idle means no turn is running. Finishing lasts from release() until the result is delivered
     * or the turn is cancelled.
     */
    enum class Phase { Idle, Recording, Finishing }

    /**
     * Holds the state of one recording turn. It also serves as the Handler token, so
     * removeCallbacksAndMessages(turn) clears that turn's token-tagged timers.
     */
    private class Turn(val deliver: (String, Boolean) -> Unit) {
        var socket: WebSocket? = null
        /**
         * It is volatile because the capture thread polls it while the main thread clears it.
         */
        @Volatile var recording = true
        var released = false
        var endSent = false
        var complete = false
        /**
         * samples counts every sample sent. active counts loud samples (level 72 or more) after
         * the first 4,000 (250 ms), and clear counts the louder ones among them (level 135 or
         * more).
         */
        var samples = 0
        var active = 0
        var clear = 0
        /**
         * The map is sorted by index, so joining its values gives the caption in order. Indices in
         * fixed were marked stable and reject later rewrites.
         */
        val words = sortedMapOf<Int, String>()
        val fixed = linkedSetOf<Int>()
    }

    var phase by mutableStateOf(Phase.Idle); private set
    var caption by mutableStateOf(""); private set
    var message by mutableStateOf("")
    var review by mutableStateOf(""); private set
    /**
     * Holds 24 meter bars from 0 to 1, oldest first. Each sent chunk shifts the bars left by one.
     */
    var levels by mutableStateOf(List(24) { 0f }); private set

    private val main = Handler(Looper.getMainLooper())
    /**
     * This is a copy of the shared client that follows no redirects.
     */
    private val http = Backend.http.newBuilder()
        .followRedirects(false).followSslRedirects(false).build()
    private var turn: Turn? = null

    fun start(clientId: String, hints: List<String>, deliver: (String, Boolean) -> Unit) {
        // A second start while a turn is running is ignored. The turn must be released or
        // cancelled first.
        if (turn != null) return
        val current = Turn(deliver)
        turn = current
        message = ""
        caption = ""
        review = ""
        levels = List(24) { 0f }
        phase = Phase.Recording
        val request = Request.Builder()
            .url("https://api.example/v1/android/voice-input")
            .header("X-Client-Id", clientId)
            .build()
        current.socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post {
                    // The check drops messages for a turn that has been cancelled or replaced.
                    if (turn !== current) return@post
                    try {
                        val data = JSONObject(text)
                        when (data.getString("type")) {
                            "ready" -> main.removeCallbacksAndMessages(current)
                            "text" -> {
                                val index = data.getInt("index")
                                // Indices outside 0–255 and indices already stable are ignored.
                                // For example, a second update for stable index 3 leaves the
                                // caption unchanged.
                                if (index !in 0 until 256 || current.fixed.contains(index)) return@post
                                current.words[index] = data.getString("text")
                                if (data.optBoolean("stable")) current.fixed.add(index)
                                caption = current.words.values.joinToString("")
                                measure(current)
                            }
                            "done" -> if (current.endSent) finished(current) else failed(current)
                        }
                    } catch (_: Exception) { failed(current) }
                }
            }

            // Any transport failure ends the turn through failed(). That keeps the partial text if
            // some exists.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post { failed(current) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
                // A close before the server's "done" has been handled counts as a failure.
                main.post { if (!current.complete) failed(current) }
            }
        })
        val words = hints.filter { it.matches(Regex("[\u3400-\u9fff]{2,10}")) }.distinct().take(32)
        current.socket?.send(JSONObject().put("type", "start").put("hints", JSONArray(words)).toString())
        // If no "ready" arrives within 5 s, the turn fails. The timer is tagged with current, so
        // the "ready" handler can remove it.
        main.postDelayed({ if (turn === current) failed(current) }, current, 5_000L)
        Thread { capture(current) }.apply { name = "followup-microphone" }.start()
    }

    private fun capture(current: Turn) {
        var recorder: AudioRecord? = null
        try {
            val minimum = AudioRecord.getMinBufferSize(
                16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            if (minimum > 0) recorder = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(16_000)
                        .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(minimum, 6_400))
                .build()
        } catch (_: Exception) {
            main.post { failed(current) }
            return
        }
        val active = recorder
        if (active == null) { main.post { failed(current) }; return }
        try {
            // The check stops here if release or cancel came before the microphone started.
            if (!current.recording) return
            active.startRecording()
            check(active.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            val buffer = ShortArray(1_600)
            // The limit is 720,000 samples, which is 45 s at 16 kHz. Each read takes at most 1,600
            // samples (100 ms).
            var remaining = 15 * 16_000 * 3
            var gain = 1.0
            while (current.recording && remaining > 0) {
                val count = active.read(buffer, 0, min(buffer.size, remaining))
                check(count > 0)
                remaining -= count
                var energy = 0.0
                var peak = 1
                repeat(count) {
                    energy += buffer[it].toDouble() * buffer[it]
                    peak = maxOf(peak, abs(buffer[it].toInt()))
                }
                val level = sqrt(energy / count)
                // For example, a level of 280 wants a gain of 2.0, and quiet chunks below 32 want
                // 1.0. Gain drops fast (65% of the gap) and rises slowly (30%), so going from 1.0
                // toward 2.0 yields 1.3.
                val wanted = if (level < 32.0) 1.0 else (560.0 / level).coerceIn(1.0, 3.2)
                gain += (wanted - gain) * if (wanted < gain) 0.65 else 0.30
                // This cap stops the loudest sample from clipping. For a peak of 20,000, the scale
                // is at most 1.638.
                val scale = minOf(gain, Short.MAX_VALUE / peak.toDouble())
                val bytes = ByteArray(count * 2)
                repeat(count) {
                    val value = (buffer[it] * scale).roundToInt()
                    // Writes 16-bit little-endian PCM, low byte first.
                    bytes[it * 2] = value.toByte()
                    bytes[it * 2 + 1] = (value shr 8).toByte()
                }
                main.post {
                    if (turn !== current || current.complete) return@post
                    val socket = current.socket ?: return@post
                    // More than 160,000 queued bytes (80,000 samples, 5 s of audio) or a refused
                    // send fails the turn.
                    if (socket.queueSize() > 80_000L * 2 || !socket.send(bytes.toByteString())) {
                        failed(current)
                    } else {
                        current.samples += count
                        if (current.samples > 4_000 && level >= 72.0) {
                            current.active += count
                            if (level >= 135.0) current.clear += count
                        }
                        // The bar maps dBFS linearly, so -55 dB becomes 0 and -10 dB or louder
                        // becomes 1.
                        levels = (levels.drop(1) + ((20 * log10(maxOf(0.0001, level / 32_768.0)) + 55) / 45)
                            .coerceIn(0.0, 1.0).toFloat())
                        measure(current)
                    }
                }
            }
            // Runs when release stopped the loop or the 45 s limit ran out. In both cases it sends
            // "end" and then waits up to 9 s for "done".
            main.post {
                if (turn !== current || current.complete) return@post
                // remaining is exactly 0 only when the sample limit was used up, and then a limit
                // notice is set.
                if (remaining == 0) review = "录音已到上限"
                current.endSent = true
                if (current.socket?.send("""{"type":"end"}""") != true) failed(current)
                main.postDelayed({ if (turn === current && !current.complete) failed(current) }, 9_000L)
            }
        } catch (_: Exception) {
            main.post { failed(current) }
        } finally {
            active.stopAndRelease()
        }
    }

    private fun AudioRecord.stopAndRelease() {
        // stop may throw if recording never started. Swallowing that lets release still run.
        try { stop() } catch (_: Throwable) {}
        release()
    }

    /**
     * Sets or clears the weak label in review. It leaves any other review text alone.
     */
    private fun measure(current: Turn) {
        if (review.isNotEmpty() && review != "声音较轻") return
        // Audio counts as clear when it has at least 1,600 clear samples (100 ms) that make up at
        // least 12% of the active samples, plus either more than two letters or digits in the
        // caption or under 24,000 active samples (1.5 s).
        val weak = caption.isNotBlank() && !(current.clear >= 1_600 && current.clear >= current.active * 0.12 &&
            (caption.count(Char::isLetterOrDigit) > 2 || current.active < 24_000))
        review = if (weak) "声音较轻" else ""
    }

    fun release(cancelled: Boolean) {
        val current = turn ?: return
        // Setting recording to false ends the capture loop, which then sends "end". If the server
        // already finished, delivery happens now.
        if (cancelled) { cancel(); return }
        current.released = true
        current.recording = false
        phase = Phase.Finishing
        if (current.complete) deliver(current)
    }

    private fun failed(current: Turn) {
        if (turn !== current || current.complete) return
        current.recording = false
        // With no text there is nothing to keep, so the turn is cancelled and an error message
        // shown. With some text, the partial caption is kept and marked as partial.
        if (caption.isBlank()) {
            cancel()
            message = "语音识别未接通，请检查网络和麦克风权限，或改用键盘。"
        } else {
            review = "只识别到部分内容"
            finished(current)
        }
    }

    private fun finished(current: Turn) {
        current.complete = true
        current.recording = false
        main.removeCallbacksAndMessages(current)
        current.socket?.cancel()
        if (current.released) deliver(current)
    }

    private fun deliver(current: Turn) {
        var text = caption.trim()
        // The length check applies only when review is empty. For example, a 130-character caption
        // with no review gives the over-120 reason.
        val reason = review.ifEmpty { if (text.length > 120) "这段话超过 120 字" else "" }
        // cancel() clears caption, review and message. Text and reason are read before it, and
        // message is set after it.
        cancel()
        if (text.isEmpty()) {
            message = "没有听到内容，请再说一次。"
        } else {
            if (reason.isNotEmpty()) message = "$reason，已放入输入框，可编辑后发送。"
            // The Boolean is true when a reason was shown.
            current.deliver(text, reason.isNotEmpty())
        }
    }

    fun cancel() {
        // Nulling turn makes every pending posted block for the old turn return early. This makes
        // a repeated call harmless.
        turn?.apply {
            recording = false
            socket?.cancel()
            main.removeCallbacksAndMessages(this)
        }
        turn = null
        phase = Phase.Idle
        caption = ""
        review = ""
        message = ""
    }
}
