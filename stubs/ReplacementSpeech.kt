// Replaces the speech service behind POST /v1/android/reply-speech. It is no voice: each character of
// the text becomes a short tone (its pitch from the character), each punctuation mark a pause, so the
// clip's length follows the text; jump3r (a Java port of LAME) encodes it as MPEG-2 Layer III.
package com.dorbevia.liuyao.stubs

import de.sciss.jump3r.lowlevel.LameEncoder
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFormat
import kotlin.math.PI
import kotlin.math.sin

internal object ReplacementSpeech {
    private const val RATE = 16_000
    private const val SYLLABLE = RATE * 18 / 100
    private const val PAUSE = RATE / 4

    fun mp3(text: String): ByteArray {
        val pcm = ByteArrayOutputStream()
        for (c in text) when {
            c.isWhitespace() -> Unit
            !c.isLetterOrDigit() -> pcm.write(ByteArray(PAUSE * 2))
            else -> {
                val hz = 160.0 + (c.code % 12) * 15
                for (i in 0 until SYLLABLE) {
                    val envelope = sin(PI * i / SYLLABLE)
                    val s = (6000 * envelope * sin(2 * PI * hz * i / RATE)).toInt()
                    pcm.write(s and 0xff); pcm.write(s shr 8 and 0xff)
                }
            }
        }
        val encoder = LameEncoder(AudioFormat(RATE.toFloat(), 16, 1, true, false), 32,
            LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_LOW, false)
        val input = pcm.toByteArray()
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(encoder.getMP3BufferSize())
        var at = 0
        while (at < input.size) {
            val n = minOf(encoder.getPCMBufferSize(), input.size - at)
            out.write(buffer, 0, encoder.encodeBuffer(input, at, n, buffer))
            at += n
        }
        out.write(buffer, 0, encoder.encodeFinish(buffer))
        encoder.close()
        return out.toByteArray()
    }
}
