package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.followup.VoiceGlyph
import com.dorbevia.liuyao.ui.followup.VoiceIcon
import com.dorbevia.liuyao.ui.followup.rememberReplyNarration
import com.dorbevia.liuyao.ui.followup.speechPermission
import kotlinx.serialization.json.JsonElement

@Composable private fun OutputView(record: CastRecord, element: JsonElement) {
    val model = LocalModel.current
    val narration = rememberReplyNarration(record.id)
    val permission = speechPermission()
    Column {
        Row(Modifier.fillMaxWidth().heightIn(min = 44.dp), verticalAlignment = Alignment.CenterVertically) {
            GlyphText("AI 生成 · 内容仅供参考", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3, Modifier.weight(1f).testTag("reading-ai-label"))
            // The listen control is hidden when there is no reading or teen mode is on.
            if (!record.reading.isNull() && !model.settings.teenMode) {
                val label = if (narration.playing) "停止朗读" else "听解读"
                Box(
                    Modifier.heightIn(min = 44.dp)
                        .tap(label = label) { playNarration(narration, permission, model, record) }
                        .testTag("reading-listen"),
                    contentAlignment = Alignment.Center
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (narration.playing) {
                            Box(Modifier.size(10.dp).background(AppColor.accentText, RoundedCornerShape(2.dp)))
                        } else {
                            VoiceGlyph(VoiceIcon.Speaker, AppColor.accentText, 16.dp, 1.6f)
                        }
                        GlyphText(label, Face.BodyStrong, AppTheme.fs(13f), AppColor.accentText)
                    }
                }
            }
        }
        // The first section actually shown sits closer to the label row
        var firstSection = true
        // This list fixes the display order whatever order the sections arrive in; any key missing
        // from the data is skipped, and sections with other keys are never shown.
        listOf("remind", "applied", "action", "watch").forEach { key ->
            val section = element["sections"].list.firstOrNull { it["key"].text == key } ?: return@forEach
            Column(Modifier.padding(top = if (firstSection) 4.dp else 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // getValue throws for a key not in this map, so every key added to the list
                    // above needs a mark here.
                    ReadingSealMark(mapOf("remind" to "答", "applied" to "析", "action" to "行", "watch" to "察").getValue(key), record.reading.isNull())
                    GlyphText(sectionTitle(key, record.category), Face.BodyStrong, AppTheme.fs(19f), AppColor.moon, Modifier.weight(1f))
                }
                // Narration status text shows only under the remind section.
                if (key == "remind" && narration.message.isNotEmpty()) {
                    GlyphText(narration.message, Face.Body, AppTheme.fs(13f), AppColor.moon2)
                }
                if (key == "remind") {
                    // The class nested under "safety" wins, and the top-level field is used only
                    // when that one is empty.
                    val sensitiveClass = (element["safety"]["sensitiveClass"].text.ifEmpty { element["sensitiveClass"].text })
                    val prefixGuidance = model.engine.required("engine/approvedstream", "prefixGuidance", listOf(sensitiveClass)).text
                    // The guidance line and its suffix appear only when the lookup returns
                    // non-empty text.
                    if (prefixGuidance.isNotEmpty()) {
                        GlyphText("$prefixGuidance · 以下解读仅供文化参考", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon2)
                    }
                }
                if (key == "action") {
                    Column(Modifier.fillMaxWidth().background(AppColor.ink2, RoundedCornerShape(12.dp)).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        section["paragraphs"].list.forEach { CitedText(it, errorOverride = false) }
                        // Paragraph texts are joined with no separator into one string for the
                        // plan card.
                        ActionPlanCard(record.id, section["paragraphs"].list.joinToString("", transform = ::paragraphText))
                    }
                } else {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        section["paragraphs"].list.forEachIndexed { paragraphIndex, paragraph ->
                            CitedText(paragraph, errorOverride = false, dropCap = key == "remind" && paragraphIndex == 0)
                        }
                    }
                }
            }
            // This runs only after a section is drawn, so skipped keys leave the next shown
            // section with the 4.dp top gap.
            firstSection = false
        }
        // The evidence card depends on the raw section list being non-empty, so it still shows
        // when none of the four keys matched.
        if (element["sections"].list.isNotEmpty()) {
            // State is keyed on the record id, so moving to another record starts again at step
            // -1.
            val state = rememberSaveable(record.id) { mutableStateOf(EvidenceState(step = -1)) }
            ReadingTailCard(Modifier.padding(top = 32.dp).testTag("reading-evidence-card")) {
                evidenceBody(model, record, state, element, this)
            }
        }
    }
}
