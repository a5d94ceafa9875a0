/*
 * Shows a two-stage card that narrows the user's question before a reading starts. In the first
 * stage (detail false) it fetches a focus guide from DialogueService and offers its replies or
 * free text as the focus. It then either confirms at once or asks the parent, through
 * onDetail(true), to switch to the detail stage. The detail stage fetches again with that focus
 * and takes an answer to any follow-up. Every path ends in confirm, which saves the focus, prompts
 * and follow-up with setReadingFocus and then calls start. Focus, prompt and answer survive the
 * stage switch because they are keyed only by record.id.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.setReadingFocus
import com.dorbevia.liuyao.model.sourcePrefix
import com.dorbevia.liuyao.net.DialogueService
import com.dorbevia.liuyao.net.FocusGuide
import com.dorbevia.liuyao.net.ReadingFailure
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.ui.LocalRouteOnTop
import com.dorbevia.liuyao.ui.common.ChoiceRow
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.fieldLabel
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.placeholderSemantics
import com.dorbevia.liuyao.ui.common.tap
import java.util.concurrent.CancellationException

/** 问题聚焦：解卦前补充问题方向 + 在意事项，AI 响应后可澄清一轮。 */
@Composable
fun QuestionFocusCard(record: CastRecord, detail: Boolean, onDetail: (Boolean) -> Unit, start: () -> Unit) {
    val model = LocalModel.current; val services = LocalServices.current
    val questionSlot = get(record.context, "question")
    // With no typed question, the non-blank category and subcategory are joined, e.g. "A" and "B"
    // give "A · B", one blank part gives just the other, and both blank give an empty string.
    val question = record.questionText.ifBlank { listOf(record.category, getText(get(questionSlot, "subcategory"))).filter { it.isNotBlank() }.joinToString(" · ") }
    // These three start from what the record already holds, are saved across recreation and reset
    // when the record id changes.
    var focus by rememberSaveable(record.id) { mutableStateOf(record.clarification) }
    var prompt by rememberSaveable(record.id) { mutableStateOf(getText(get(questionSlot, "clarificationPrompt"))) }
    var answer by rememberSaveable(record.id) { mutableStateOf(getText(get(questionSlot, "detailAnswer"))) }
    // These are also keyed by detail, so switching stage clears the guide and spinner, and the
    // effect fetches again. The message is cleared as the detail stage fetches, so the hint to
    // rephrase a blocked supplement stays when it sends the user back to the first stage.
    var guide by remember(record.id, detail) { mutableStateOf<FocusGuide?>(null) }
    var message by remember(record.id) { mutableStateOf("") }
    var loading by remember(record.id, detail) { mutableStateOf(false) }
    // Bumping this counter is an effect key, so it relaunches the fetch without touching the other
    // state.
    var retry by remember { mutableIntStateOf(0) }
    val routeOnTop = LocalRouteOnTop.current
    // Does nothing unless this route is on top and the record is still the model's current one. If
    // saving throws, start is skipped and the error text (or a fallback) is shown instead.
    fun confirm(followUp: String = "") {
        if (!routeOnTop || model.currentId != record.id) return
        try {
            model.setReadingFocus(record.id, focus.trim(), prompt, guide?.prompt ?: "", followUp.trim())
            start()
        } catch (error: Exception) {
            message = error.message ?: "卦例保存未完成，请再试一次。"
        }
    }
    // Returns before fetching when the route is covered, consent is missing, teen mode is on or
    // the device is offline. Loading then stays false and the guide stays null, which in the first
    // stage brings up the retry link.
    LaunchedEffect(record.id, detail, routeOnTop, retry) {
        if (detail) message = ""
        if (!routeOnTop || !services.consent.granted || model.settings.teenMode || !services.network.online) return@LaunchedEffect
        loading = true
        try {
            // The first stage sends an empty focus and the detail stage sends the trimmed one.
            val g = DialogueService.focus(services.clientId(), question, prompt, if (detail) focus.trim() else "")
            guide = g
            // The fetched first-stage question replaces the stored prompt, so this is what gets
            // shown and later saved.
            if (!detail) prompt = g.prompt
            // An empty follow-up question in the detail stage means nothing more to ask, so the
            // reading is confirmed with no follow-up.
            if (detail && g.prompt.isEmpty()) confirm()
        } catch (error: CancellationException) { throw error } catch (error: Exception) {
            if (error is ReadingFailure.Rejected && error.code == "question_blocked") {
                if (detail) onDetail(false)
                message = "这条补充暂时无法解读，可以换个说法。"
            } else message = if (detail) "暂时没收到追问，可以按已说的情况解卦。" else "暂时没收到 AI 的提问，可以补充，也可以按原问题解卦。"
        } finally { loading = false }
    }
    val shape = RoundedCornerShape(10.dp)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (detail) GlyphText("你想问的重点 · $focus", Face.BodyStrong, AppTheme.fs(13f), AppColor.moon2)
        if (loading) GlyphText(if (detail) "AI 正在看还有什么需要问清…" else "AI 正在读你的问题…", Face.Body, AppTheme.fs(15f), AppColor.moon2)
        // The detail stage shows only the freshly fetched follow-up question. The first stage
        // shows the stored prompt, which can come from the record before any fetch.
        val activePrompt = if (detail) guide?.prompt.orEmpty() else prompt
        if (activePrompt.isNotBlank()) GlyphText(activePrompt, Face.uiTitle, AppTheme.fs(20f), AppColor.moon)
        guide?.replies?.forEach { reply ->
            val selected = reply == if (detail) answer else focus
            ChoiceRow(reply, selected) {
                services.feedback.haptic.play(AppHaptics.tapButton)
                if (detail) {
                    // Picking a reply in the detail stage confirms straight away with that reply
                    // as the follow-up. In the first stage it only sets the focus and moves on.
                    answer = reply; confirm(reply)
                } else {
                    focus = reply; onDetail(true)
                }
            }
        }
        // The first stage always offers free text. The detail stage offers it only when there is a
        // follow-up question to answer.
        if (!detail || activePrompt.isNotEmpty()) Box(Modifier.fillMaxWidth().heightIn(min = 60.dp).background(AppColor.ink, shape).border(1.dp, AppColor.edge(0.28f), shape).padding(12.dp), contentAlignment = Alignment.TopStart) {
            val value = if (detail) answer else focus
            val editableHint = if (detail) "补充实际情况（选填）" else if (activePrompt.isBlank()) "补充你在意的事（选填）" else "写下你的回答…"
            if (value.isEmpty()) GlyphText(editableHint, Face.Body, AppTheme.fs(15f), AppColor.moon3, Modifier.placeholderSemantics())
            BasicTextField(value, { updated -> if (detail) answer = updated.sourcePrefix(120) else focus = updated.sourcePrefix(120) }, Modifier.fillMaxWidth().fieldLabel(editableHint), textStyle = appTextStyle(Face.Body, AppTheme.fs(15f), AppColor.moon), maxLines = 4, cursorBrush = SolidColor(AppColor.accent))
        }
        if (message.isNotBlank()) GlyphText(message, Face.Body, AppTheme.fs(13f), AppColor.moon2)
        // The retry link appears only in the first stage, with no guide, nothing loading and teen
        // mode off.
        if (!detail && guide == null && !loading && !model.settings.teenMode) Box(Modifier.heightIn(min = 44.dp).tap(label = "重新获取 AI 追问") { retry += 1 }, contentAlignment = Alignment.CenterStart) { GlyphText("重新获取 AI 追问", Face.BodyStrong, AppTheme.fs(14f), AppColor.accentText) }
        // The button is hidden while the detail stage is loading. Its click confirms from the
        // detail stage, or from the first stage when the focus is blank. Otherwise it moves to the
        // detail stage.
        if (!detail || !loading) GoldButton(when {
            detail -> if (activePrompt.isNotEmpty() && answer.isBlank()) "跳过补充，开始解卦" else "开始解卦"
            focus.isNotBlank() -> "继续"
            record.questionText.isBlank() -> "按已选方向解卦"
            else -> "按原问题解卦"
        }, testTag = "focus-confirm", reduceMotion = model.reduceMotion, onClick = {
            if (detail || focus.isBlank()) confirm(if (detail) answer else "") else onDetail(true)
        })
    }
}
