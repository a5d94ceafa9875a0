/*
 * Gathers rule limits as compile-time Int constants: receipt delivery timing and snooze caps,
 * follow-ups per cast, and maximum input lengths.
 */
package com.dorbevia.liuyao.theme

/**
 * 规则常量。
 */
object AppRule {
    const val receiptNotifyHour = 20                      // 便签送达时刻（20:00）
    const val receiptSnoozeDays = 10                      // 手动推迟天数
    const val receiptMaxSnoozes = 2                       // 最多推迟次数
    /** 追问最大次数（每卦） */
    const val followupsPerCast = 3
    const val letterHour = 7

    // 输入上限
    const val questionMaxLength = 200
    /**
     * Clarification and follow-up inputs share one 120 limit, below the 200 allowed for the
     * question itself.
     */
    const val clarificationMaxLength = 120
    const val followupMaxLength = 120

    const val revealShortFromCast = 5
    const val welcomeShows = 3
}
