/*
 * Serializable receipt holding an outcome, note and action plan; an omitted id defaults to a fresh
 * uppercase random UUID.
 */
package com.dorbevia.liuyao.model

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ReceiptRecord(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val outcome: String,
    val note: String,
    val actionPlan: String,
    val createdAt: Long,
)
