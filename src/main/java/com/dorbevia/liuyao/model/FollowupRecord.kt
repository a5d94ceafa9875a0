/*
 * Stores a question, its JSON answer and its creation time; the id defaults to a fresh uppercase
 * random UUID.
 */
package com.dorbevia.liuyao.model

import java.util.UUID

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class FollowupRecord(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val question: String,
    val answer: JsonElement,
    val createdAt: Long,
)
