/*
 * Shows the daily letter as a silk-paper card that is used both for reading on screen and for the
 * shared image, inside a screen with the date, a cast button and a share action. LetterScreen owns
 * two Animatables, one for the body and one for the closing line, and passes their current values
 * into LetterPaper on each recomposition so the two sections fade and rise in one after the other.
 * The effect marks the letter's day as read in settings and plays the opening only when that day
 * differs from the remembered openedDay. Sharing sets a CaptureRequest whose content is a fresh
 * LetterPaper at full ink. CaptureHost receives that request, and its callback clears it and then
 * either shows a failure hint or passes the bitmap to shareBitmap.
 */
package com.dorbevia.liuyao.ui.letter

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.share.CaptureHost
import com.dorbevia.liuyao.share.CaptureRequest
import com.dorbevia.liuyao.share.shareBitmap
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppFonts
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.theme.glyphRuns
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.CircleIconButton
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.GoldText
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import com.dorbevia.liuyao.ui.reveal.HexagramGlyph
import com.dorbevia.liuyao.ui.share.CompositionFixedScale
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 「今日一封」信纸，屏上阅读与分享出图共用。
 *
 * @param bodyInk/takeawayInk 正文 / 结尾「带着这一句出门」两段的可见度（0..1），入场动画用；分享时取默认 1。
 * @param reduced 减弱动态时入场位移归零。
 */
@Composable
fun LetterPaper(
    letter: DailyLetter,
    bodyInk: Float = 1f,
    takeawayInk: Float = 1f,
    reduced: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Read once here so the seal glyph below can divide out the system font scale.
    val fontScale = AppTheme.fontScale()
    Box(
        modifier =
            modifier
                .widthIn(max = 326.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Brush.verticalGradient(listOf(AppColor.silkHi, AppColor.silkLo)))
                .drawWithContent {
                    // Content is drawn first, so the faint stripes also pass over the text and the
                    // hexagram, not just the gradient.
                    drawContent()
                    // 45° 淡斜纹底纹
                    val gap = (3f * sqrt(2.0)).toFloat() * density
                    // Each stripe runs from (x, 0) to (x + height, height), so starting at -height
                    // lets stripes reach the lower-left corner; for a 400 × 300 px box, x steps
                    // from -400 up to 300.
                    var x = -size.height
                    while (x <= size.width) {
                        drawLine(
                            color = AppColor.silkInk.copy(alpha = 0.025f),
                            start = Offset(x, 0f),
                            end = Offset(x + size.height, size.height),
                            strokeWidth = density,
                        )
                        x += gap
                    }
                }.padding(8.dp),
    ) {
        Column(
            modifier =
                Modifier
                    .border(1.dp, AppColor.cinnabar.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                    .padding(start = 19.dp, top = 21.dp, end = 19.dp, bottom = 19.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 卦名 + 序数 | 卦画
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Weight 1 gives the name column all the width the hexagram glyph does not use.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    GlyphText(letter.name, Face.HexName, AppTheme.fs(40f), AppColor.silkInk, letterSpacing = AppTheme.fs(4f))
                    GlyphText(letter.ordinal, Face.HexName, AppTheme.fs(12f), AppColor.silkGold, letterSpacing = AppTheme.fs(2f))
                }
                HexagramGlyph(values = letter.values, color = AppColor.silkInk)
            }

            // 朱红渐隐分隔线
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(AppColor.cinnabar.copy(alpha = 0.5f), AppColor.cinnabar.copy(alpha = 0.05f)),
                        ),
                    ),
            )

            // 正文：卦象说明、寄语、卦辞、象辞
            Column(
                modifier =
                    Modifier.graphicsLayer {
                        // At bodyInk 0 the body is invisible and 12 dp low, at 0.5 it is half
                        // visible and 6 dp low, and at 1 it is fully visible and in place.
                        alpha = bodyInk
                        // 入场时自下方 12dp 上移到位；减弱动态时不位移
                        translationY = if (reduced) 0f else 12f * (1f - bodyInk) * 1.dp.toPx()
                    },
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // BasicText takes a full style, so the body face, size and line height are built
                // here to match the GlyphText paragraphs below.
                val bodySpec = appTextStyle(Face.Body, AppTheme.fs(14f), AppColor.silkInk, lineHeight = AppTheme.fs(27.3f))
                val bodyAnnotated =
                    buildAnnotatedString {
                        // Only the sentence up to 「 goes through glyphRuns; the name gets its own
                        // span, and pop() returns the closing 」。 to the base style.
                        append(
                            glyphRuns(
                                "上卦为${getText(letter.hex["upper"]["name"])}，下卦为${getText(letter.hex["lower"]["name"])}，合成「",
                                Face.Body,
                            ),
                        )
                        // 卦名用卦名字体，且不做合成粗斜体
                        pushStyle(SpanStyle(fontFamily = AppFonts.hexName, fontSynthesis = FontSynthesis.None))
                        append(letter.name)
                        pop()
                        append("」。")
                    }
                BasicText(bodyAnnotated, style = bodySpec)
                GlyphText(
                    "今天不问什么，留一点时间给自己。读完合上，去做手上的事；夜里回头再看。",
                    Face.Body,
                    AppTheme.fs(14f),
                    AppColor.silkInk,
                    lineHeight = AppTheme.fs(27.3f),
                )
                // The judgment text and the image text come from letter.classic under the keys
                // guaci and xiangci; the second gets a 象曰： prefix, a smaller size and the lighter
                // ink.
                GlyphText(getText(letter.classic["guaci"]), Face.Body, AppTheme.fs(14f), AppColor.silkInk, lineHeight = AppTheme.fs(27.3f))
                GlyphText("象曰：" + getText(letter.classic["xiangci"]), Face.BodyStrong, AppTheme.fs(12f), AppColor.silkInk2, lineHeight = AppTheme.fs(20.4f))
            }

            // 结尾「带着这一句出门」+ 朱红方印
            Row(
                modifier =
                    Modifier.graphicsLayer {
                        // Uses the same fade-and-rise formula as the body, but a separate value,
                        // so the closing can trail the body in time.
                        alpha = takeawayInk
                        translationY = if (reduced) 0f else 12f * (1f - takeawayInk) * 1.dp.toPx()
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    GlyphText("带着这一句出门", Face.BodyStrong, AppTheme.fs(12f), AppColor.silkGold, letterSpacing = AppTheme.fs(2f))
                    GlyphText("留片刻安静。", Face.Display, AppTheme.fs(22f), AppColor.silkInk, letterSpacing = AppTheme.fs(2f))
                }
                // 印字不随系统字号放大，以免溢出 34dp 方印
                Box(
                    modifier = Modifier.size(34.dp).background(AppColor.cinnabar, RoundedCornerShape(3.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Multiplying by 1/fontScale cancels enlargement: at a scale of 1.3 the factor
                    // is about 0.77, while at 0.85 the factor of 1.18 is capped at 1, so small
                    // system fonts still shrink the glyph.
                    GlyphText("卜", Face.Display, AppTheme.fs(15f) * (1f / fontScale).coerceAtMost(1f), AppColor.silk)
                }
            }
        }
    }
}

/**
 * 每日一封：当日首次打开时播放揭封动画，可由此起卦或把信纸分享出去。
 */
@Composable
fun LetterScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val ctx = LocalContext.current
    // share() launches its snaps and shareBitmap in this scope, because it runs from a click
    // outside any coroutine.
    val scope = rememberCoroutineScope()
    // 时钟或繁简设置变化时重算今日一封
    val letter = remember(model.clockNow, model.settings.tradNames) { DailyLetter(model.engine, model.settings.tradNames, model.clockNow) }

    // Both values start at 1, so the letter shows complete unless the effect decides to play the
    // opening and snaps them to 0.
    val bodyInk = remember { Animatable(1f) }
    val takeawayInk = remember { Animatable(1f) }
    // Seeded once from the saved day; remember has no keys, so after that it changes only through
    // its own assignment in the effect.
    var openedDay by remember { mutableStateOf(model.settings.letterReadDay) } // 已揭封的日子
    // An empty string means no hint is shown.
    var hint by remember { mutableStateOf("") } // 分享结果提示
    // Non-null only while a capture is pending; the capture callback sets it back to null.
    var capture by remember { mutableStateOf<CaptureRequest?>(null) } // 离屏截图请求
    val reduceMotion = model.reduceMotion

    // A new day, a foreground change or a reduce-motion toggle restarts the effect, which cancels
    // any animation still running.
    LaunchedEffect(letter.dayKey, AppLifecycle.foreground, reduceMotion) {
        // 在后台时直接停在完整可见态
        if (!AppLifecycle.foreground) {
            // Returning before the settings write means a letter first loaded in the background is
            // not marked read, so its opening can still play once the app is in the foreground.
            bodyInk.snapTo(1f)
            takeawayInk.snapTo(1f)
            return@LaunchedEffect
        }
        // The day is saved each time the effect runs in the foreground, before the check;
        // openedDay still holds its earlier value for the comparison.
        model.updateSettings { it.copy(letterReadDay = letter.dayKey) }
        // openedDay starts from the saved day, so the opening plays at most once per day, however
        // often the screen is opened.
        if (openedDay == letter.dayKey) return@LaunchedEffect
        // Set before animating, so a restart caused by a reduce-motion toggle returns early
        // instead of replaying.
        openedDay = letter.dayKey
        // With reduced motion both sections stay fully visible, yet the haptic and the sound below
        // still play before the return.
        bodyInk.snapTo(if (reduceMotion) 1f else 0f)
        takeawayInk.snapTo(if (reduceMotion) 1f else 0f)
        // Waits 16 ms, about one 60 Hz frame, before the feedback.
        delay(16)
        services.feedback.haptic.play(AppHaptics.letterOpen)
        services.feedback.sound.play("sfx_paper_unfold")
        if (reduceMotion) return@LaunchedEffect
        // Nominal timeline before Motion.ms: the body starts at 176 ms and the closing at 316 ms,
        // each running 500 ms, so the opening ends around 816 ms.
        delay(Motion.ms(160).toLong())
        // Launched as a child so the body animates while the next delay counts down; it is
        // cancelled together with the effect.
        launch {
            bodyInk.animateTo(1f, tween(Motion.ms(500), easing = AppMotion.inkCurve))
        }
        delay(Motion.ms(140).toLong())
        takeawayInk.animateTo(1f, tween(Motion.ms(500), easing = AppMotion.inkCurve))
    }

    // 分享：先让信纸到完整可见态，再离屏截图
    fun share() {
        // These snaps make the on-screen card complete; the captured image does not depend on
        // them, because it builds its own LetterPaper with default ink of 1.
        scope.launch {
            bodyInk.snapTo(1f)
            takeawayInk.snapTo(1f)
        }
        // Clears any earlier result so an old message does not stay up during the new attempt.
        hint = ""
        capture =
            CaptureRequest(
                326f,
                null,
                1080,
                null,
                {
                    // Default arguments apply here: bodyInk and takeawayInk are 1 and reduced is
                    // false.
                    CompositionFixedScale { LetterPaper(letter) }
                },
            ) { bmp ->
                capture = null
                // A null bitmap counts as a failed capture; otherwise shareBitmap reports its
                // outcome through the lambda, which writes into hint.
                if (bmp == null) {
                    hint = "分享未完成，请再试一次。"
                } else {
                    scope.launch { shareBitmap(ctx, bmp) { hint = it } }
                }
            }
    }

    // The same scroll state drives the column and feeds the top bar's scrollOffset.
    val listState = rememberScrollState()
    // The column records into this backdrop, and the top bar receives it.
    val backdrop = rememberGlassBackdrop()
    PageFrame("信", modifier = Modifier.testTag("page-letter")) {
        // The top padding of fixedTopBarHeight keeps the first item from starting within the bar's
        // height.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .captureBackdrop(backdrop)
                    .verticalScroll(listState)
                    .padding(top = fixedTopBarHeight())
                    .testTag("letter-scroll"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The share hint appears above the date only while it is non-empty.
            if (hint.isNotEmpty()) {
                GlyphText(hint, Face.Body, AppTheme.fs(12f), AppColor.moon2, modifier = Modifier.padding(16.dp))
            }

            // 日期
            Column(
                modifier = Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GoldText(letter.lunarDate, 34f, Face.HexName)
                GlyphText(letter.ganzhiLine, Face.Title, AppTheme.fs(12f), AppColor.moon3, letterSpacing = AppTheme.fs(3f), textAlign = TextAlign.Center)
            }

            // Reading the Animatable values here recomposes the card on every animation frame.
            LetterPaper(
                letter = letter,
                bodyInk = bodyInk.value,
                takeawayInk = takeawayInk.value,
                reduced = reduceMotion,
                modifier =
                    Modifier
                        .padding(start = 16.dp, top = 22.dp, end = 16.dp)
                        .testTag("letter-paper"),
            )

            // 大字号时按钮文字分两行
            val ctaText = if (AppTheme.fontScale() > 1.5f) "心里有事？\n起一卦" else "心里有事？起一卦"
            // Switches to tab 0 and clears the path.
            GoldButton(
                ctaText,
                modifier = Modifier.padding(start = 24.dp, top = 32.dp, end = 24.dp),
                testTag = "letter-cast",
                reduceMotion = reduceMotion,
            ) {
                model.selectTab(0)
                model.setPath(emptyList())
            }
            GlyphText(
                "每日 07:00 来一封 · 可在「我的」里关闭\n读卦明理，不作吉凶之断",
                Face.BodyStrong,
                AppTheme.fs(11f),
                AppColor.moon3,
                textAlign = TextAlign.Center,
                lineHeight = AppTheme.fs(18.7f),
                modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 32.dp),
            )
            // Hosts the pending off-screen capture; it receives null when nothing is being shared.
            CaptureHost(capture)
        }
        // scrollOffset is a lambda, so the bar reads the current scroll position itself rather
        // than taking a value fixed at composition.
        FixedTopBar(
            title = "今日一封",
            onBack = { model.pop() },
            backTag = "letter-back",
            backdrop = backdrop,
            scrollOffset = { listState.value },
        ) {
            CircleIconButton(
                "share",
                "分享今日一封",
                tag = "letter-share",
            ) {
                // Runs the share flow described above, from the snaps to the capture request.
                share()
            }
        }
    }
}
