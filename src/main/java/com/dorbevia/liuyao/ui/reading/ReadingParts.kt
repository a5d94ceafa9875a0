/*
 * Builds small Compose pieces for the reading screen: a paragraph with tappable citation chips, a
 * right-aligned question bubble, a round send button, a pill chip and a seal mark that can fade
 * in. Paragraph data arrives as a JsonElement read through get, getText and getList. Citation taps
 * go to the shared model from LocalModel through showCitation. Text and glyph sizes scale through
 * AppTheme.fs and fontScale, and several colors switch on AppColor.isLight.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.getList
import com.dorbevia.liuyao.engine.getText
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.showCitation
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.ActionGlyph
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.SectionHeading
import com.dorbevia.liuyao.ui.common.drawGoldFill
import com.dorbevia.liuyao.ui.common.softShadow
import com.dorbevia.liuyao.ui.common.tap
import kotlinx.serialization.json.JsonElement

@Composable fun ReadingSectionHeading(text: String) = SectionHeading(text)

@Composable
fun CitedText(paragraph: JsonElement, secondary: Boolean = false, showRefs: Boolean = true,
              label: String? = null, lead: Boolean = false) {
    val model = LocalModel.current
    // secondary is checked before lead, so passing both gives 12f; line height is 1.9 times the
    // size, e.g. 15f gives 28.5f.
    val size = when { secondary -> 12f; lead -> 17f; else -> 15f }
    Column(Modifier.fillMaxWidth()) {
        GlyphText(label ?: paragraph.get("text").getText(), Face.Body, AppTheme.fs(size),
            if (secondary) AppColor.moon2 else AppColor.moonBody, lineHeight = AppTheme.fs(size * 1.9f))
        // Reference ids come from the paragraph's "refs" array, each turned to text, independent
        // of any label override.
        val refs = paragraph.get("refs").getList().map { it.getText() }
        // The reference row appears only when showRefs is set and there is at least one id;
        // otherwise only the text is drawn.
        if (showRefs && refs.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(0.dp)) {
                // Every item in the row is a 40dp box, so the label and chips center on one line
                // height and wrapped rows need no extra vertical spacing.
                Box(Modifier.height(40.dp), contentAlignment = Alignment.Center) {
                    GlyphText("依据", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
                }
                refs.forEach { id ->
                    Box(Modifier.height(40.dp).tap(label = "查看依据：$id") {
                        // The citation gets the paragraph's own "text" even when label replaced
                        // what is displayed.
                        model.showCitation(id, paragraph.get("text").getText())
                    }.testTag("citation-$id"), contentAlignment = Alignment.Center) {
                    Row(Modifier.clip(RoundedCornerShape(4.dp)).background(AppColor.wash(0.04f))
                        .border(1.dp, AppColor.edge(0.28f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 9.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                        GlyphText(id, Face.BodyStrong, AppTheme.fs(11f), AppColor.accentText)
                        // The arrow follows the font scale: at scale 1.0 it is 11dp, matching the
                        // 11f id beside it.
                        ActionGlyph("next", (AppTheme.fontScale() * 11f).dp, AppColor.accentText, 1.2f)
                    }
                    }
                }
            }
        }
    }
}

@Composable
fun QuestionBubble(text: String) {
    // Corners run top-start, top-end, bottom-end, bottom-start, so only the bottom-end corner is
    // tight, pointing toward the end side.
    val shape = RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp)
    Row(Modifier.fillMaxWidth().testTag("followup-question-bubble"), verticalAlignment = Alignment.Top) {
        // The weighted spacer takes the free width and pushes the bubble to the end edge; the
        // bubble itself is capped at 280dp.
        Spacer(Modifier.weight(1f))
        GlyphText(text, Face.Body, AppTheme.fs(15f), AppColor.moon,
            modifier = Modifier.widthIn(max = 280.dp).clip(shape).background(AppColor.panel(0.08f))
                .border(1.dp, AppColor.edge(0.45f), shape).padding(horizontal = 17.dp, vertical = 13.dp),
            lineHeight = AppTheme.fs(25.5f))
    }
}

@Composable
fun SendButton(enabled: Boolean, label: String, tag: String, onClick: () -> Unit) {
    // When disabled the shadow alpha drops to 0 and an ink layer at 0.8 alpha covers the gold
    // fill; enabled is also passed to tap.
    Box(Modifier.size(36.dp).softShadow(AppColor.accent.copy(alpha = if (enabled) .22f else 0f),
        16.615385f.dp, 6.923077f.dp, CircleShape)
        .clip(CircleShape).drawGoldFill(false)
        .then(if (enabled) Modifier else Modifier.background(AppColor.ink.copy(alpha = .8f)))
        .tap(enabled, label, onClick)
        .semantics { contentDescription = label }.testTag(tag), contentAlignment = Alignment.Center) {
        ActionGlyph("send", 17.dp, AppColor.onAccent, 1.4f)
    }
}

@Composable
fun CapsuleChip(text: String, selected: Boolean = false, modifier: Modifier = Modifier,
                fill: Float = .06f, border: Float = .35f, size: Float = 13f,
                color: Color = AppColor.moonBody, onClick: () -> Unit) {
    // A 44dp minimum height sets the touch target; the chosen border is used only in the light
    // theme, so in the dark theme selection shows only through the text color.
    Box(modifier.heightIn(min = 44.dp).clip(CircleShape).background(AppColor.wash(fill), CircleShape)
        .border(1.dp, if (AppColor.isLight && selected) AppColor.chosenEdge else AppColor.edge(border), CircleShape)
        .tap(label = text, onClick = onClick).padding(horizontal = 17.dp, vertical = 9.dp), contentAlignment = Alignment.Center) {
        GlyphText(text, Face.Body, AppTheme.fs(size), if (selected) AppColor.chosenText else color)
    }
}

/** 结果印；fresh 时从透明淡入，未开启减少动态效果时伴随轻微缩放。 */
@Composable
fun ReadingSealMark(glyph: String, fresh: Boolean = false) {
    val reduce = LocalModel.current.reduceMotion
    // remember keeps one Animatable, so a later change of fresh does not restart it; a non-fresh
    // mark starts at 1 and animating to 1 leaves it unchanged.
    val progress = remember { Animatable(if (fresh) 0f else 1f) }
    // Keyed on reduce, the effect runs on first composition and again whenever reduceMotion
    // changes.
    LaunchedEffect(reduce) { progress.animateTo(1f, tween(Motion.ms(240), easing = AppMotion.inkCurve)) }
    // Font scale is clamped to at least 1, so the mark never shrinks below 22dp; at 1.3 it is
    // 28.6dp.
    Box(Modifier.size((22f * AppTheme.fontScale().coerceAtLeast(1f)).dp).graphicsLayer {
        alpha = progress.value
        // Scale is derived from the alpha set just above: alpha 0 gives 1.18, 0.5 gives 1.09 and 1
        // gives 1, so the mark settles as it fades in.
        scaleX = if (reduce) 1f else 1f + (1f - alpha) * .18f
        scaleY = scaleX
    }.background(if (AppColor.isLight) AppColor.silk else Color.Transparent, RoundedCornerShape(3.dp))
        .border(1.dp, AppColor.edge(.45f), RoundedCornerShape(3.dp)), contentAlignment = Alignment.Center) {
        GlyphText(glyph, Face.HexName, AppTheme.fs(14f), if (AppColor.isLight) AppColor.silkInk else AppColor.gold)
    }
}
