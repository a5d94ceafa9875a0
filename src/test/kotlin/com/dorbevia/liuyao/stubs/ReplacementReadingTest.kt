package com.dorbevia.liuyao.stubs

import androidx.test.core.app.ApplicationProvider
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.encode
import com.dorbevia.liuyao.engine.flag
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.jsonOf
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The replacement server's follow-up answers pass the engine's own audit of the stream. */
@RunWith(RobolectricTestRunner::class)
class ReplacementReadingTest {
    private val engine = HarmonyEngine.load(ApplicationProvider.getApplicationContext())
    private val server = ReplacementServer(pauseMs = 0).start()

    @After fun close() { engine.close(); server.server.close() }

    @Test fun followupOfAStaticCastIsApprovedAndCitesItsTurnsLine() {
        val cast = engine.makeContext("这份工作要不要继续做下去？", "", listOf(7, 8, 7, 8, 7, 8), 1_717_200_000_000, "coins", false) as JsonObject
        val rules = jsonOf("mode" to "followup", "followup" to jsonOf("questionText" to "换组呢？", "turn" to 2))
        val context = JsonObject(cast + ("rules" to rules))
        val body = OkHttpClient().newCall(Request.Builder().url(server.address + "/v1/reading").header("X-Client-Id", "t")
            .post(encode(jsonOf("context" to context)).toRequestBody("application/json".toMediaType())).build()).execute().body.string()
        val stream = engine.newApprovedStream()
        assertTrue(body, engine.consume(stream, body, context) && stream.invoke("complete", body).flag)
        val checked = engine.checkReading(engine.streamText(stream, "output"), context, stream)
        assertTrue(checked.toString(), checked["ok"].flag && checked["agrees"].flag)
        // No moving line: turn 2 of [世, 应] is the 应 line, 上六 of 既济.
        val applied = checked["output"]["sections"].list.first()["paragraphs"].list.first()
        assertEquals("上六", applied["refs"].list.single().text)
        assertTrue(applied["text"].text.contains("换组呢？"))
    }
}
