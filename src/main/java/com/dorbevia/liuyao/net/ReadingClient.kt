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
