package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.followup.ReplyNarration
import kotlinx.serialization.json.JsonElement

private fun narrationClick(narration: ReplyNarration, runAfterReadingModal: (() -> Unit) -> Unit, model: AppModel, record: CastRecord) {
    if (narration.playing) {
        narration.stop()
    } else {
        // Only starting playback waits for the reading modal; stopping takes effect at once.
        runAfterReadingModal { narrationPlay(model, record, narration) }
    }
}

private fun narrationPlay(model: AppModel, record: CastRecord, narration: ReplyNarration) {
    // The guidance prefix is chosen by the reading's sensitiveClass and always spoken first; if it
    // comes back blank, the filter below drops it instead of leaving an empty leading paragraph.
    val prefix = listOf(model.engine.required("engine/approvedstream", "prefixGuidance", listOf(record.reading.get("safety").get("sensitiveClass").getText())).getText())
    val paragraphs = record.reading.get("sections").getList().flatMap { it.get("paragraphs").getList() }.map { it.get("text").getText() }
    // Blank paragraphs are removed before joining, so the blank-line separators never pile up
    // around empty text.
    narration.play((prefix + paragraphs).filter { it.isNotBlank() }.joinToString("\n\n"))
}

// Paragraph text for joining.
private fun bodySegmentJoin(it: JsonElement): CharSequence = it.get("text").getText()

/**
 * Sections start collapsed.
 */
private fun newExpandedState(): MutableState<Boolean> = mutableStateOf(false)

private fun timingExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setTimingExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}

@Composable
private fun ColumnScope.ReadingTailCardContent(model: AppModel, record: CastRecord, timingOpen: MutableState<Boolean>, reading: JsonElement) {
    ReadingTailRow(
        title = "卦象依据",
        tag = "reading-evidence-toggle",
        action = if (model.readingEvidenceExpanded) "收起" else "展开",
        open = model.readingEvidenceExpanded
    ) { model.readingEvidenceExpanded = !model.readingEvidenceExpanded }
    // Evidence expansion is read from the model, while timing expansion uses the state passed in.
    ReadingTailReveal(open = model.readingEvidenceExpanded) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            reading.get("sections").getList().forEach { section ->
                section.get("paragraphs").getList()
                    .filter { it.get("refs").getList().isNotEmpty() }
                    .forEach { paragraph ->
                        CitedText(
                            paragraph,
                            segmentKey = true,
                            fallbackSectionKey = sectionTitle(section.get("key").getText(), record.category)
                        )
                    }
            }
        }
    }
    val yingqi = record.reading.get("yingqi")
    // The timing row and its divider appear only when the reading carries a yingqi entry.
    if (!yingqi.isNull()) {
        ReadingTailDivider()
        ReadingTailRow(
            title = "传统应期参考",
            tag = "reading-timing-toggle",
            action = if (timingExpanded(timingOpen)) "收起" else "展开",
            open = timingExpanded(timingOpen)
        ) { setTimingExpanded(timingOpen, !timingExpanded(timingOpen)) }
        ReadingTailReveal(open = timingExpanded(timingOpen)) {
            GlyphText(
                "传统应期 · ${yingqi.get("window").getText()}\n${yingqi.get("text").getText()}\n仅供理解传统推演，不代表事情发生的日期。",
                Face.BodyStrong,
                AppTheme.fs(12f),
                AppColor.moon2,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                lineHeight = AppTheme.fs(22.8f)
            )
        }
    }
}

/**
 * The keys remind, action and watch get fixed titles; any other key is titled by the record's
 * category, and an unknown category gets the generic title.
 */
private fun sectionTitle(key: String, category: String): String =
    when (key) {
        "remind" -> "核心回答"
        "action" -> "你可以先做什么"
        "watch" -> "接下来留意什么"
        else -> when (category) {
            "生活" -> "先理清哪一点"
            "事业" -> "工作上的关键"
            "感情" -> "怎么看这段关系"
            "学业" -> "学习上的关键"
            "财运" -> "钱的事怎么理清"
            "抉择" -> "怎么衡量这个选择"
            "人际" -> "相处时的关键"
            "健康" -> "眼下该关注什么"
            else -> "这件事的关键"
        }
    }
