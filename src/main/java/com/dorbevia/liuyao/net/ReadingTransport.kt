/*
 * Runs one request. ReadingClient's onText returns false for a rejected streamed line.
 */
package com.dorbevia.liuyao.net

interface ReadingTransport {
    suspend fun run(
        body: String,
        timeoutMs: Long,
        onText: (String) -> Boolean
    ): String
}
