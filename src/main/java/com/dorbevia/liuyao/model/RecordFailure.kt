/*
 * Record failures are an Exception subclass carrying only a message, with one companion getter per
 * fixed message.
 */
package com.dorbevia.liuyao.model

class RecordFailure(message: String) : Exception(message) {
    /**
     * Plain class equality is by identity, so two reads of the same getter never compare equal;
     * match on the message or the getter instead.
     */
    companion object {
        // Each access creates a fresh exception instance.
        val deleted: RecordFailure get() = RecordFailure("卦例已删除")
        val planTooLong: RecordFailure get() = RecordFailure("请把下一步写在180字以内")
        val followupTurn: RecordFailure get() = RecordFailure("追问轮次已变化")
        val noReading: RecordFailure get() = RecordFailure("这一卦还没有解读")
        val blocked: RecordFailure get() = RecordFailure("这一问，卦不答。请把问题放回自己的选择。")
        val teen: RecordFailure get() = RecordFailure("未成年人模式下，在线追问已关闭。")
        val duplicateReceipt: RecordFailure get() = RecordFailure("这条近况已记下")
    }
}
