/*
 * Small helpers for JSON and strings: objField gives JsonNull for a non-object or a missing key,
 * str gives an empty string for anything but a JSON string, and sourcePrefix cuts text to at most
 * limit characters.
 */
package com.dorbevia.liuyao.model

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal fun JsonElement.objField(key: String): JsonElement = (this as? JsonObject)?.get(key) ?: JsonNull

internal fun JsonElement.str(): String = (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

val String.sourceTrimmed: String get() = trim()

fun String.sourcePrefix(limit: Int): String =
    if (length <= limit) this else substring(0, limit)
