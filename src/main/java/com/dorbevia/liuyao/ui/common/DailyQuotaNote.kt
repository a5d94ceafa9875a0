/*
 * Reads the quota store and network state from LocalServices and shows the store's label for a
 * remembered clock value above the fixed RULE text. Quota refreshes go through
 * services.refreshQuota and run only while AppLifecycle.foreground is true. The minute loop writes
 * only the clock state, and that write is what makes the label re-derive.
 */
package com.dorbevia.liuyao.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign

import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText

import kotlinx.coroutines.delay

private const val RULE = "首解、追问各计 1 次 · 失败不扣 · 北京时间零点更新"

/**
 * 每日额度提示。
 *
 * 刷新时点:
 * - 前台轮次或网络状态变化时,若处于前台则 `refreshQuota()`
 * - 每 60s 更新一次当前时间;处于前台且已过 resetAtMs 时再 `refreshQuota()`
 *
 * a11y:整块 `clearAndSetSemantics` 合并成一条语义节点,内容为额度标签加规则说明。
 */
@Composable
fun DailyQuotaNote(modifier: Modifier = Modifier) {
    val services = LocalServices.current
    val store = services.quota
    // Kept in state so each minute's write recomposes and re-derives the label, even when the
    // quota snapshot is unchanged.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val online = services.network.online

    LaunchedEffect(AppLifecycle.foregroundEpoch, online) {
        if (AppLifecycle.foreground) services.refreshQuota()
    }
    LaunchedEffect(Unit) {
        // 前台状态变化不会让本 composition 失效,靠每 60s 的循环读取它,并顺带刷新当前时间
        while (true) {
            delay(60_000L)
            now.longValue = System.currentTimeMillis()
            // A missing snapshot becomes 0, which the check below treats as having no reset time,
            // so no refresh runs.
            val resetAtMs = store.snapshot?.resetAtMs ?: 0L
            // The check is inclusive: resetAtMs 1000 with now 1000 refreshes. Because it runs only
            // on 60s ticks, a refresh can come up to a minute after the reset.
            if (AppLifecycle.foreground && resetAtMs > 0 && now.longValue >= resetAtMs) {
                services.refreshQuota()
            }
        }
    }
    // The same string feeds both the visible text and the merged accessibility description.
    val label = store.label(now.longValue)

    Column(
        modifier.fillMaxWidth()
            .padding(vertical = AppSpace.s12)
            .testTag("daily-quota-note")
            .clearAndSetSemantics { contentDescription = "$label，$RULE" },
        verticalArrangement = Arrangement.spacedBy(AppSpace.s4),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        GlyphText(label, Face.BodyStrong, AppTheme.fs(12f), AppColor.labelText)
        GlyphText(RULE, Face.Body, AppTheme.fs(11f), AppColor.moon3, textAlign = TextAlign.Center)
    }
}
