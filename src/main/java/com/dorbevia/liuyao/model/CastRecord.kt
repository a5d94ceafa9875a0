/*
 * Holds one saved cast as a serializable value: the question, the cast values, a JSON context, an
 * optional reading, and reminder and receipt state with attached follow-ups and receipts. The two
 * accessors read display fields out of the context JSON.
 */
package com.dorbevia.liuyao.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import java.util.UUID

/**
 * Building a record without an id gives it a fresh uppercase random UUID, while copy() keeps the
 * existing id.
 */
@Serializable
data class CastRecord(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val createdAt: Long,
    val questionText: String,
    val clarification: String,
    val questionKey: String,
    val values: List<Int>,
    val context: JsonElement,  // {question:..., hexagram:...}
    val reading: JsonElement = JsonNull,
    val readingStatus: String = "none",
    val readingFailCount: Int = 0,
    val remindAt: Long? = null,
    val remindCount: Int = 0,
    val calendarEventId: String? = null,
    val actionPlan: String = "",
    val receiptStatus: String = "none",
    val receiptNote: String = "",
    val receiptAt: Long? = null,
    val followups: List<FollowupRecord> = emptyList(),
    val receipts: List<ReceiptRecord> = emptyList(),
) {
    /**
     * Read from the context JSON on every access rather than stored as its own field.
     */
    val category: String get() = context.objField("question").objField("category").str()
    /**
     * The trad flag chooses between the hexagram's nameTrad and nameSimp keys.
     */
    fun name(trad: Boolean): String =
        context.objField("hexagram").objField(if (trad) "nameTrad" else "nameSimp").str()
}
