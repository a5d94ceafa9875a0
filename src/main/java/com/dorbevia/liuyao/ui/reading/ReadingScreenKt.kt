package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.ReadingSession
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.WaitingInk
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.review.ReviewCard
import kotlinx.serialization.json.JsonElement

// Content of the reading page inside its page frame: the header, the question card, the output,
// the loading and failure states, the follow-up section, the home link and the fixed top bar.
@Composable
internal fun BoxScope.ReadingScreenContent(
    contentLayer: GraphicsLayer,
    scroll: ScrollState,
    topInset: Dp,
    reading: JsonElement,
    session: ReadingSession,
    model: AppModel,
    silkAnchor: SilkAnchor,
    sheetHeight: Float,
    reviewOpen: Boolean,
    header: CastRecord,
    showClarify: Boolean,
    busy: Boolean,
    followupNeeded: MutableState<Boolean>,
    services: AppServices,
    manager: FocusManager,
    clarifyOpen: MutableState<Boolean>,
) {
    // captureBackdrop sits before verticalScroll, so contentLayer records the viewport rather than
    // the whole scrolled column. The same layer is handed to FixedTopBar below.
    Column(
        Modifier
            .fillMaxSize()
            .captureBackdrop(contentLayer)
            .verticalScroll(scroll)
            .imePadding()
            .padding(start = 24.dp, top = topInset, end = 24.dp, bottom = 32.dp)
            .navigationBarsPadding()
            .testTag("reading-scroll"),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // Keyed on every value the handler captures, so a change in busy or reviewOpen rebuilds it
        // instead of leaving a stale one.
        val handleBack = remember(busy, model, silkAnchor, reviewOpen) { readingScreenHeaderAction(busy, model, silkAnchor, reviewOpen) }
        ReadingHeader(header, showClarify, silkAnchor, handleBack)
        // The focus card appears only before any reading is shown and before the session has tried
        // one. It also gives way to the clarify button while clarification is pending.
        if (!showClarify && reading.isNull && !session.attempted) {
            val focusAction = remember(session, model, services) { readingScreenFocusAction(session, model, services) }
            QuestionFocusCard(header, readingScreenLambda16(followupNeeded), { value: Boolean -> readingScreenLambda53Lambda46Lambda29Lambda28(followupNeeded, value) }, focusAction)
        }
        if (!reading.isNull) {
            OutputView(header, reading)
        }
        if (session.loading) {
            Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                WaitingInk(busy && AppLifecycle.foreground && !model.reduceMotion, 48.dp)
                // The progress line comes from the engine, built from the current stage and the
                // number of approved sections so far.
                GlyphText(model.engine.required("engine/approvedstream", "readingProgressText", listOf(session.stage, session.approved.get("sections").list.size)).text, Face.Title, AppTheme.fs(15f), AppColor.moon2, Modifier.testTag("reading-progress-stage"))
                GlyphText(
                    when {
                        // A kept snapshot takes priority, so its message wins even when approved
                        // is still null.
                        !session.snapshot.isNull -> "上次已核对的片段会保留，新解读完成后更新"
                        session.approved.isNull -> "卦象已保存，每段核对完成就会显示"
                        else -> "已核对的内容可以先读，后文会接着显示"
                    },
                    Face.Body,
                    AppTheme.fs(12f),
                    AppColor.moon3,
                    textAlign = TextAlign.Center,
                )
            }
        }
        if (session.failed) {
            Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                GlyphText(
                    when {
                        // The daily limit is checked first, so it names the failure even when part
                        // of a reading is already on screen.
                        session.dailyLimited -> "今日解读暂歇"
                        reading.isNull -> "解卦人暂时没接上"
                        else -> "后续解读暂未完成"
                    },
                    Face.Title,
                    AppTheme.fs(18f),
                    AppColor.moon,
                    letterSpacing = AppTheme.fs(2f),
                )
                // An empty failure message falls back to the default explanation.
                GlyphText(session.failureMessage.ifEmpty { "卦已存入卦例，不会丢。网络不稳或服务繁忙时会这样，失败不扣次数，成功解读后计 1 次。" }, Face.Body, AppTheme.fs(13f), AppColor.moon2, lineHeight = AppTheme.fs(23f))
                // Only the label changes under the daily limit. The same retry runs either way.
                GoldButton(if (session.dailyLimited) "重新检查额度" else "再解一次", testTag = "reading-retry", reduceMotion = model.reduceMotion) { readingScreenLambda53Lambda46Lambda38Lambda34Lambda33(session, model, services) }
                Box(Modifier.heightIn(min = 44.dp).tap(label = "先看排盘") { readingScreenLambda53Lambda46Lambda38Lambda36Lambda35(model) }.testTag("reading-chart"), contentAlignment = Alignment.Center) { GlyphText("先看排盘", Face.Title, AppTheme.fs(15f), AppColor.gold) }
            }
        }
        if (showClarify) {
            GoldButton("选择所问之事", testTag = "reading-clarify", reduceMotion = model.reduceMotion) { readingScreenLambda53Lambda46Lambda40Lambda39(clarifyOpen) }
        }
        // header.reading is the saved reading, unlike reading, which may still be arriving.
        // Follow-ups and review wait for the saved one.
        if (!header.reading.isNull) {
            ReadingFollowupSection(header, Modifier.padding(top = 8.dp))
            ReviewCard(header.id, Modifier.padding(top = 8.dp))
        }
        GlyphText(
            text = when {
                // The three footers track storage: saved reading, reading shown but not saved, or
                // only the cast saved.
                !header.reading.isNull -> "由 AI 生成 · 内容仅供参考\n已存入卦例 · 同一问题今日不再起卦"
                !reading.isNull -> "由 AI 生成 · 内容仅供参考\n卦象已保存 · 完整解读尚未保存"
                else -> "卦象已保存 · 同一问题今日不再起卦"
            },
            face = Face.BodyStrong,
            size = AppTheme.fs(11f),
            color = AppColor.moon3,
            Modifier.fillMaxWidth(),
            lineHeight = AppTheme.fs(20.9f),
            textAlign = TextAlign.Center,
        )
        // All three must hold. A saved reading whose status is not "done", or a session still
        // loading, hides the home link.
        if (!session.loading && header.readingStatus == "done" && !header.reading.isNull) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .tap(label = "回到首页") { readingScreenLambda53Lambda46Lambda42Lambda41(manager, model) }
                    .testTag("reading-home"),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both rules take equal weight, so the icon and label stay centred between them.
                Box(Modifier.weight(1f).height(0.5.dp).background(AppColor.gold.copy(alpha = 0.2f)))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The eyes icon is drawn filled over the taiji outline at the same size.
                    Box {
                        StrokeIcon("taiji", 18.dp)
                        StrokeIcon("taijiEyes", 18.dp, fill = true)
                    }
                    GlyphText("回到首页", Face.BodyStrong, AppTheme.fs(15f), AppColor.gold, letterSpacing = AppTheme.fs(2f))
                }
                Box(Modifier.weight(1f).height(0.5.dp).background(AppColor.gold.copy(alpha = 0.2f)))
            }
        }
    }
    // This mirrors the focus card's condition without showClarify. followupNeeded picks between
    // the two pre-reading titles.
    val title = if (reading.isNull && !session.attempted) {
        if (readingScreenLambda16(followupNeeded)) "解答前补问" else "心意澄清"
    } else {
        "解卦"
    }
    // Unlike the header action, this one depends on sheetHeight rather than busy.
    val handleTopBack = remember(model, silkAnchor, sheetHeight, reviewOpen) { readingScreenBackAction(model, silkAnchor, sheetHeight, reviewOpen) }
    FixedTopBar(
        title,
        handleTopBack,
        "reading-back",
        contentLayer,
        { readingScreenLambda53Lambda49Lambda48(scroll) },
        backLabel = "返回卦卡",
    ) {
        readingScreenLambda53Lambda52(model)
    }
}
