package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.DailyQuotaNote
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.tap

@Composable
private fun ReadingFollowupSection(
    record: CastRecord,
    modifier: Modifier,
) {
    val model: AppModel = LocalModel.current
    // A reading allows at most three follow-up questions.
    val followupUsed = record.followups.size >= 3
    Column(modifier.fillMaxWidth().testTag("reading-followup-section")) {
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start, modifier = Modifier.padding(bottom = 14.dp)) {
            // The weight pushes the counter to the row's end.
            GlyphText("就这一卦，再问一句", Face.BodyStrong, AppTheme.fs(18f), AppColor.moon, Modifier.weight(1f))
            // Until the store has loaded, the count may not be final, so a loading label replaces
            // "n/3".
            GlyphText(if (model.storeReady) "已问 ${record.followups.size}/3" else "正在读取", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
        }
        if (!followupUsed) {
            // The button is not ready until the store has loaded.
            GoldButton("继续语音追问", ready = model.storeReady, reduceMotion = model.reduceMotion, role = "reading-followup", onClick = { model.openReadingFollowup(false) })
            DailyQuotaNote()
        } else {
            GlyphText("三轮追问已完成，内容会保留在这件事里", Face.Body, AppTheme.fs(14f), AppColor.moon2)
            // The review link calls the same openReadingFollowup(false) as the ask button, so
            // after the limit the same screen opens for reviewing past follow-ups.
            Box(
                Modifier.heightIn(min = 44.dp).tap(label = "回看已有追问", onClick = { model.openReadingFollowup(false) }).testTag("reading-view-followups"),
                contentAlignment = Alignment.CenterStart,
            ) {
                GlyphText("回看已有追问", Face.BodyStrong, AppTheme.fs(13f), AppColor.accentText)
            }
        }
    }
}
