/*
 * Shows a full-screen consent overlay on first launch and keeps it up until a recomposition reads
 * consent.granted as true. A local reading flag switches the scrollable area between the summary
 * paragraphs and the full PrivacyBody text. The read link and the back key both change that flag.
 * Accepting delegates to consent.accept(), while declining, or pressing back when the summary is
 * shown, ends the task.
 */
package com.dorbevia.liuyao.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.Consent
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.PillButton
import com.dorbevia.liuyao.ui.common.blockTouches
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.profile.PrivacyBody

/** 首次启动的隐私告知 / 授权门。
 *
 *  未授权时覆盖全屏并拦截触摸；用户点「同意」后调用 consent.accept()，
 *  点「不同意」或按返回键则退出应用（正在阅读隐私声明时返回键先收起声明）。 */
@Composable
fun ConsentGate(consent: Consent) {
    // Returning before any other call means that once consent is granted, none of the gate is
    // composed, its BackHandler included, so back presses are no longer intercepted here.
    if (consent.granted) return
    // If the context is not an Activity, activity is null and both exit paths do nothing.
    val activity = LocalContext.current as? Activity
    // This uses plain remember, so the flag starts false every time the gate enters composition
    // and is not restored after the activity is recreated.
    var reading by remember { mutableStateOf(false) }
    // Reads reading through its state holder when invoked, so keying only on activity never leaves a
    // stale value. Back first collapses the privacy text; otherwise the task is finished and
    // removed from recents.
    val back: () -> Unit = remember(activity) { { if (reading) reading = false else activity?.finishAndRemoveTask() } }
    BackHandler(onBack = back)
    // This is read from the configuration so the text-area cap below follows rotation: on an
    // 800dp-tall screen, the body scrolls within at most 400dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    // The background comes before the inset paddings, so the 72% black dim covers the whole
    // screen, bars included, while the card is kept clear of the status and navigation bars.
    // blockTouches stops taps from reaching the UI underneath.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(AppColor.black.copy(alpha = .72f))
            .blockTouches()
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars)
            .testTag("consent-gate"),
        contentAlignment = Alignment.Center,
    ) {
        // The outer 20dp padding sits outside the gradient and acts as a margin, and the inner
        // 24dp pads the content. The width fills the screen up to maxContentWidth and no wider.
        Column(
            modifier = Modifier
                .widthIn(max = AppSize.maxContentWidth)
                .fillMaxWidth()
                .padding(20.dp)
                .background(
                    Brush.verticalGradient(listOf(AppColor.inkSheet, AppColor.ink2)),
                    RoundedCornerShape(22.dp),
                )
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GlyphText("温馨提示", Face.Title, AppTheme.fs(19f), AppColor.moon, letterSpacing = AppTheme.fs(2f))
            // The height cap plus scrolling keeps the long privacy text from pushing the toggle
            // and both buttons off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = screenHeight * 0.5f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The full statement replaces the summary rather than being added to it, so only
                // one of them occupies the capped area at a time.
                if (reading) {
                    PrivacyBody()
                } else {
                    GlyphText(
                        "欢迎使用柿柿如意。在开始之前，请阅读《隐私声明》。",
                        Face.Body,
                        AppTheme.fs(13f),
                        AppColor.moon2,
                        lineHeight = AppTheme.fs(24.7f),
                    )
                    GlyphText(
                        "卦例、解读与回执只保存在本机。只有在你点击解卦或追问时，相应问题与排盘才会发送给解读服务；应用使用随机匿名安装标识计算每日免费次数，不使用设备硬件标识。",
                        Face.Body,
                        AppTheme.fs(13f),
                        AppColor.moon2,
                        lineHeight = AppTheme.fs(24.7f),
                    )
                    GlyphText(
                        "麦克风权限仅在你首次按住说话、同意云端转写后请求：按住期间的录音经自有服务发送给腾讯云实时转成文字；选择听解读时，需朗读的文字经自有服务发送给腾讯云合成语音。应用和自有服务不保存录音，也可以一直使用键盘。",
                        Face.Body,
                        AppTheme.fs(13f),
                        AppColor.moon2,
                        lineHeight = AppTheme.fs(24.7f),
                    )
                    GlyphText(
                        "日历权限仅在你选择复盘日期时请求；应用不接入第三方统计、推送或广告 SDK。",
                        Face.Body,
                        AppTheme.fs(13f),
                        AppColor.moon2,
                        lineHeight = AppTheme.fs(24.7f),
                    )
                    GlyphText(
                        "点击“同意”即表示你已阅读并同意《隐私声明》。不同意将无法使用本应用。",
                        Face.Body,
                        AppTheme.fs(13f),
                        AppColor.moon2,
                        lineHeight = AppTheme.fs(24.7f),
                    )
                }
            }
            // This needs no key because the lambda writes through the state holder. Reusing one
            // instance keeps the tap modifier's onClick stable across recompositions.
            val toggleReading = remember { { reading = !reading } }
            Box(
                modifier = Modifier.tap(label = "阅读隐私声明", onClick = toggleReading).testTag("consent-read"),
            ) {
                // The label follows reading, so the same link both opens and collapses the
                // statement.
                GlyphText(
                    if (reading) "收起《隐私声明》" else "阅读完整《隐私声明》",
                    Face.Body,
                    AppTheme.fs(13f),
                    AppColor.gold,
                )
            }
            // This is keyed on consent so that a different Consent instance gets a lambda calling
            // its own accept().
            val accept = remember(consent) { { consent.accept() } }
            GoldButton("同意并继续", testTag = "consent-accept", onClick = accept)
            // Unlike back, this ignores reading and always ends the task, even while the full
            // statement is open.
            val decline: () -> Unit = remember(activity) { { activity?.finishAndRemoveTask() } }
            PillButton(
                "不同意并退出",
                AppColor.moon2,
                Color.Transparent, AppColor.goldHairline, Modifier.fillMaxWidth().testTag("consent-decline"),
                onClick = decline,
            )
        }
    }
}
