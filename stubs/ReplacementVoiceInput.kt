// A plain stand-in for the speech recognition behind the WebSocket /v1/android/voice-input: it does
// not recognise speech (no served package does). It answers start with ready, measures the 16 kHz
// 16-bit PCM it receives, sends as text how many seconds of it were voiced (an unstable caption
// while it arrives, a stable one after end), then done. Silence gives no text.
package com.dorbevia.liuyao.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import kotlin.math.abs

internal class ReplacementVoiceInput : WebSocketListener() {
    private var voiced = 0
    private var shown = 0

    override fun onMessage(webSocket: WebSocket, text: String) {
        when (runCatching { Json.parseToJsonElement(text).jsonObject.text("type") }.getOrNull()) {
            "start" -> webSocket.send("""{"type":"ready"}""")
            "end" -> {
                if (voiced > 0) caption(webSocket, true)
                webSocket.send("""{"type":"done"}""")
            }
            else -> webSocket.close(1003, "unknown frame")
        }
    }

    // A frame of 16-bit little-endian samples counts as voiced when its peak is above a quiet room.
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        val samples = bytes.size / 2
        val peak = (0 until samples).maxOfOrNull { abs((bytes[2 * it].toInt() and 0xff) or (bytes[2 * it + 1].toInt() shl 8)) } ?: 0
        if (peak > 1000) voiced += samples
        if (voiced / RATE > shown) { shown = voiced / RATE; caption(webSocket, false) }
    }

    private fun caption(webSocket: WebSocket, stable: Boolean) {
        webSocket.send(buildJsonObject {
            put("type", "text"); put("index", 0); put("stable", stable)
            put("text", "（约 ${"%.1f".format(voiced / RATE.toDouble())} 秒语音）")
        }.toString())
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = Unit

    private companion object {
        const val RATE = 16_000
    }
}
