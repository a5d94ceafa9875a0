package com.dorbevia.liuyao.ui.followup

import android.media.AudioAttributes
import android.media.MediaDataSource
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorbevia.liuyao.net.DialogueService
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
        // Each play takes a token from the generation counter; stop() bumps it, so a cancelled
        // job's catch and finally skip resetting state owned by a newer play.
        val token = generation
        playing = true
        job = scope.launch {
            try {
                for (phrase in speechPhrases(text)) {
                    playClip(DialogueService.speech(identity(), phrase))
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stop() or a new play() ends quietly instead
                // of showing the failure message.
                throw e
            } catch (_: Exception) {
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
                val boundary = chars.lastIndexOfAny(charArrayOf('。', '！', '？', '；', '\n', '，'), end - 1)
                // The punctuation mark stays in this chunk. With none in the window, the cut falls
                // at 550 chars, or at 549 if char 549 is a high surrogate, so a surrogate pair is
                // never split.
                if (boundary >= start) end = boundary + 1 else if (chars[end - 1].isHighSurrogate()) end -= 1
            }
            yield(chars.substring(start, end))
            start = end
            // Skips whitespace after a cut, so the next phrase never starts with a newline or
            // space.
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
                        if (position !in audio.indices) return -1
                        val count = minOf(size, audio.size - position.toInt())
                        audio.copyInto(buffer, offset, position.toInt(), position.toInt() + count)
                        return count
                    }

                    override fun close() = Unit
                },
            )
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
                    // also called.
                    true
                }
                player.prepareAsync()
            }
        } finally {
            // Also runs when the coroutine is cancelled mid-clip, so releasing the player cuts the
            // audio off at once.
            player.release()
        }
    }
}
