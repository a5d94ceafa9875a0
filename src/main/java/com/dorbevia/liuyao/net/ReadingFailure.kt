/*
 * Lists the ways a reading request can fail. Each fixed condition is a singleton, and Rejected
 * carries a code that ReadingClient checks against NO_RETRY.
 */
package com.dorbevia.liuyao.net

sealed class ReadingFailure(message: String) : Exception(message) {
    object Offline : ReadingFailure("offline")
    object TimedOut : ReadingFailure("timed out")
    object Invalid : ReadingFailure("invalid")
    object Oversized : ReadingFailure("oversized")
    object Incomplete : ReadingFailure("incomplete")
    object InvalidStream : ReadingFailure("invalid stream")
    class Rejected(val code: String) : ReadingFailure(code)
}
