/*
 * Decodes the quota endpoint's JSON body into an immutable snapshot and throws instead of
 * repairing any body that fails a check. decode parses the text and reads the four counters
 * through a local integer reader. It parses resetAt as an ISO instant into epoch milliseconds,
 * then checks the ranges and the remaining arithmetic together.
 */
package com.dorbevia.liuyao.net

import com.dorbevia.liuyao.engine.parseJson
import com.dorbevia.liuyao.engine.getText
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/// 每日提问剩余额度快照。
/// 不变量：remaining == limit - used - pending。
data class DailyQuotaSnapshot(
    val limit: Int,
    val used: Int,
    val pending: Int,
    val remaining: Int,
    val resetAtMs: Long,
    val timeZone: String
) {
    companion object {
        /// 解码 /v1/quota 正文。只要任一字段缺失/类型错/不满足不变量（remaining == limit-used-pending
        /// 且各量在合理区间、resetAt 可解析、timeZone 固定）即抛异常，不伪造 remaining。
        fun decode(text: String): DailyQuotaSnapshot {
            val obj = parseJson(text) as? JsonObject ?: throw IllegalArgumentException("not object")
            fun intOf(key: String): Int {
                val v = obj[key] ?: throw IllegalArgumentException(key)
                val p = v as? JsonPrimitive ?: throw IllegalArgumentException(key)
                // Quoted numbers such as "5" are refused even though their content would parse.
                if (p.isString) throw IllegalArgumentException(key)
                val d = p.content.toDouble()       // 只接受非字符串的 JSON 数字，且须为整数
                // 3.0 passes and becomes 3, while 3.5 throws.
                if (d != kotlin.math.floor(d)) throw IllegalArgumentException(key)
                return d.toInt()
            }
            val limit = intOf("limit"); val used = intOf("used"); val pending = intOf("pending"); val rem = intOf("remaining")
            val resetAt = Instant.parse(getText(obj["resetAt"])).toEpochMilli()
            val tz = getText(obj["timeZone"])
            // Example: limit 10, used 4 and pending 1 require remaining 5, so remaining 6 throws;
            // used 7 with pending 4 also throws because the sum is 11.
            if (limit !in 1..100 || used !in 0..limit || pending !in 0..limit ||
                used + pending > limit || rem != limit - used - pending || tz != "Asia/Shanghai")
                throw IllegalArgumentException("invalid quota")
            return DailyQuotaSnapshot(limit, used, pending, rem, resetAt, tz)
        }
    }
}
