package com.dorbevia.liuyao.net

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resumeWithException
import kotlin.text.Charsets

import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import android.os.SystemClock
import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.JsObject
import com.dorbevia.liuyao.engine.encode
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getFlag
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.jsonOf
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.util.concurrent.CancellationException

/**
 * Returns null on malformed bytes instead of substituting replacement characters.
 */
internal fun ByteArray.decodeUtf8(): String? = try {
    Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(this)).toString()
} catch (e: CharacterCodingException) {
    null
}

internal fun CoroutineContext.isActiveSafe(): Boolean =
    this[Job]?.isActive ?: true

suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, exception: IOException) {
            // After cancellation the failure comes from cancel() itself, so it is not delivered.
            if (!continuation.isCancelled) continuation.resumeWithException(exception)
        }

        override fun onResponse(call: Call, response: Response) {
            // If the coroutine was already cancelled, the undelivered response is closed so its
            // connection is released.
            continuation.resume(response) { _, leaked, _ -> leaked.close() }
        }
    })
}

/**
 * Requests a reading through the engine's approved stream, judges every
 * attempt with the engine's `checkReading`, and guarantees the "once
 * published, never replaced" property — after the first approved paragraph
 * is shown, failures end the request and nothing else ever reaches
 * [onApproved].
 */
class ReadingClient(
    private val engine: HarmonyEngine,
    private val transport: ReadingTransport,
    private val online: () -> Boolean,
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    /**
     * Called once after [request] finishes, whether it returns or throws.
     * A no-op by default.
     */
    private val afterRequest: () -> Unit = {},
) {
    suspend fun request(
        context: JsonElement,
        onApproved: (JsonElement) -> Unit,
        onRestart: () -> Unit,
        onProgress: (String) -> Unit = {},
    ): JsonElement = try {
        requestInner(context, onApproved, onRestart, onProgress)
    } finally {
        // Also runs when the coroutine is cancelled or requestInner throws.
        afterRequest()
    }

    private suspend fun requestInner(
        context: JsonElement,
        onApproved: (JsonElement) -> Unit,
        onRestart: () -> Unit,
        onProgress: (String) -> Unit,
    ): JsonElement {
        if (!online()) throw ReadingFailure.Offline
        // A single 90s budget shared across every transport attempt.
        val deadline = now() + 90_000L
        var retryNote = ""
        // Thrown after both attempts if neither recorded a more specific error.
        var lastError: Exception = ReadingFailure.Incomplete
        // Resolved only when a retry actually needs the note.
        val bannedNote by lazy { getText(engine.value("engine/readingcheck", "BANNED_RETRY_NOTE")) }
        // At most two attempts, and onRestart runs only before the second.
        for (attempt in 0 until 2) {
            currentCoroutineContext().ensureActive()
            // If the first attempt used its full 65s, the second gets about 25s: ceiling becomes
            // minOf(65_000, 25_000) = 25_000.
            val remaining = deadline - now()
            if (remaining <= 0) throw ReadingFailure.TimedOut
            if (attempt > 0) onRestart()
            // One transport attempt = one fresh stream handle.
            val stream = engine.newApprovedStream()
            var ndjson = false
            var rejected = false
            // Stays JsonNull until the first approved paragraph reaches onApproved, so a non-null
            // value means "already published" everywhere below.
            var published: JsonElement = JsonNull
            // Each attempt is capped at 65s and never outlives the overall
            // deadline.
            val ceiling = minOf(65_000L, remaining)
            // `retryNote` is only added when a note is pending.
            val payload = if (retryNote.isEmpty()) {
                jsonOf("context" to context)
            } else {
                jsonOf("context" to context, "retryNote" to retryNote)
            }
            try {
                val lineResult = runCatching {
                    withTimeout(ceiling) {
                        transport.run(encode(payload), ceiling) { line ->
                            if (line.startsWith("{\"type\":")) {
                                ndjson = true
                                try {
                                    // A false return or a thrown error from consume marks this
                                    // attempt rejected, and the same flag goes back to the
                                    // transport as the answer for this line. Lines without the
                                    // typed prefix always answer true.
                                    val approved = engine.consume(stream, line, context, { output ->
                                        published = output
                                        onApproved(output)
                                    }, onProgress)
                                    if (!approved) rejected = true
                                    approved
                                } catch (_: Exception) {
                                    rejected = true
                                    false
                                }
                            } else true
                        }
                    }
                }
                val failure = lineResult.exceptionOrNull()
                val outcome = when {
                    // A hit ceiling surfaces as withTimeout's own
                    // cancellation; other cancellations propagate.
                    failure is TimeoutCancellationException -> null
                    // TimeoutCancellationException is itself a CancellationException, so it must
                    // be matched first or every hit ceiling would be rethrown.
                    failure is CancellationException -> throw failure
                    failure is Exception -> {
                        // A transport failure after first publish, or with a
                        // no-retry code, ends the request.
                        if (!published.isNull) throw failure
                        if (failure is ReadingFailure.Rejected && failure.code in NO_RETRY) throw failure
                        if (rejected) retryNote = bannedNote
                        if (failure is ReadingFailure.Rejected && failure.code == "reading_banned") {
                            retryNote = bannedNote
                        }
                        lastError = failure
                        continue
                    }
                    // Non-Exception throwables, such as Errors, are never retried.
                    failure != null -> throw failure
                    else -> lineResult.getOrThrow()
                }
                if (outcome == null) {
                    // After first publish a timeout ends the request instead
                    // of retrying.
                    if (!published.isNull) throw ReadingFailure.TimedOut
                    lastError = ReadingFailure.TimedOut
                    continue
                }
                currentCoroutineContext().ensureActive()
                // The hard deadline is absolute: a transport that resolves
                // after the clock expired must not return a reading.
                if (now() >= deadline) throw ReadingFailure.TimedOut
                val raw: String = if (ndjson) {
                    // Completion is judged by the stream together with the transport's final
                    // outcome.
                    val complete = getFlag(stream("complete", outcome))
                    val out = engine.streamValue(stream, "output")
                    if (!complete || out.isNull) {
                        val reason = if (complete) getText(engine.streamValue(stream, "error")) else "incomplete audited stream"
                        lastError = ReadingFailure.Rejected(reason)
                        // Only a banned reading earns the retry note.
                        retryNote = if (reason == "reading_banned") bannedNote else ""
                        // After first publish, or for a no-retry code, the
                        // rejection ends the request.
                        if (!published.isNull || reason in NO_RETRY) throw lastError
                        continue
                    }
                    engine.streamText(stream, "output")
                } else outcome
                val checked = engine.checkReading(raw, context, stream)
                // Both flags must be set; ok alone is not enough.
                if (getFlag(checked["ok"]) && getFlag(checked["agrees"])) return checked["output"]
                // First-paragraph invariant: a judge rejection after first
                // publish ends the request instead of feeding another attempt.
                if (!published.isNull) throw ReadingFailure.Invalid
                // Any other failure clears the note, so an earlier banned note is not carried into
                // the next attempt.
                retryNote = if (getText(checked["failure"]) == "banned") bannedNote else ""
                lastError = ReadingFailure.Invalid
            } finally {
                // Runs on every exit, including continue and throw, so each attempt's handle is
                // closed before the next is opened.
                stream.close()
            }
        }
        throw lastError
    }

    companion object {
        // Failure codes that end the request without a retry.
        val NO_RETRY = setOf(
            "question_blocked", "rate_limited", "unauthorized",
            "daily_quota_exceeded", "daily_attempts_exceeded", "daily_budget_exceeded",
        )
    }
}
