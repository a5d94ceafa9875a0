package com.dorbevia.liuyao.ui.history

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.localModel
import com.dorbevia.liuyao.ui.common.tap

@Composable
private fun Empty(modifier: Modifier) {
    // The model is read here, during composition, because `.current` cannot be read inside the
    // non-composable tap callback below.
    val model = localModel.current
    // The caller's modifier is applied first. `spacedBy` with `CenterVertically` keeps 26 dp
    // between the hexagram, the copy and the button, and centres the group when the column is
    // taller.
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .testTag("history-empty"),
        verticalArrangement = Arrangement.spacedBy(26.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Empty hint: a small ghost hexagram, inviting copy and a call to action.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // One 150×9 dp canvas per value, drawn top to bottom in list order. Six lines with 12
            // dp gaps give 6·9 + 5·12 = 114 dp of height.
            listOf(1, 1, 0, 1, 0, 0).forEach { d ->
                Canvas(Modifier.size(width = 150.dp, height = 9.dp)) { drawEmptyLine(d, this) }
            }
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlyphText(
                "还没有一卦",
                face = Face.uiTitle,
                size = AppTheme.fs(18f),
                color = AppColor.moon,
                letterSpacing = AppTheme.fs(AppDecor.track(3f)),
            )
            // The line height is 24.7 / 13 = 1.9 times the text size, which gives the wrapped
            // centred paragraph loose spacing.
            GlyphText(
                "起第一卦之后，这里会记下每一次的问与答、复盘记录。回头看，留意事情的变化。",
                face = Face.Body,
                size = AppTheme.fs(13f),
                lineHeight = AppTheme.fs(24.7f),
                color = AppColor.moon2,
                align = TextAlign.Center,
            )
        }
        // Call to action: a bordered pill.
        Box(
            Modifier
                .height(48.dp)
                .clip(CircleShape)
                .background(AppColor.wash(0f))
                .border(1.dp, AppColor.edge(0.5f), CircleShape)
                .tap("去问一件事") { model.askClicked() }
                .padding(horizontal = 28.dp)
                .semantics { contentDescription = "去问一件事" }
                .testTag("history-empty-ask"),
            contentAlignment = Alignment.Center,
        ) {
            GlyphText(
                "去问一件事",
                face = Face.uiTitle,
                size = AppTheme.fs(15f),
                color = AppColor.gold,
                letterSpacing = AppTheme.fs(AppDecor.track(4f)),
            )
        }
    }
}
