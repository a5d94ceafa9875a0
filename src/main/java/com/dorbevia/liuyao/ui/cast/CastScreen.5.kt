package com.dorbevia.liuyao.ui.cast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText

// The column of six line rows, top line first, each with its label, its bar, its value and its moving mark.
@Composable private fun FormedLines(c: CastController, modifier: Modifier) = Column(
    modifier.onGloballyPositioned { coords -> c.linesFrame = coordinateRect(coords) },
    verticalArrangement = Arrangement.spacedBy(9.dp),
    horizontalAlignment = Alignment.Start) {
    val gather = c.gatherProgress.value.toFloat()
    // Runs from index 5 down to 0, so the top line (上) is laid out first and line 初 sits at the
    // bottom.
    for (i in 5 downTo 0) {
        // Lines land from the bottom up, so c.landed counts how many of the lowest indices have
        // landed.
        val landed = i < c.landed
        // The line now being cast shows its name only once its lineLabel progress rises above
        // zero; earlier landed lines show it at once.
        val labeled = landed && (!c.isCurrent(i) || c.lineLabel.value.toFloat() > 0f)
        // Offset from the lines column to the dial, used to fly the rows out of the dial.
        val originX = c.dialFrame.center.x - c.linesFrame.center.x
        val originY = c.dialFrame.center.y - c.linesFrame.center.y
        Row(
            Modifier.height(20.dp)
                .graphicsLayer {
                    // With escape 0 a row sits over the dial at scale 0.72 by 0.56. With escape 1
                    // it rests in place at full size. The vertical pull is only 86% of the dial
                    // offset.
                    val escape = smoothstep(0.24f, 0.76f, gather)
                    translationX = originX * (1f - escape)
                    translationY = originY * (1f - escape) * 0.86f
                    scaleX = 0.72f + escape * 0.28f
                    scaleY = 0.56f + escape * 0.44f
                    // Fades in over 0.16 to 0.68 of gather, ahead of the travel window of 0.24 to
                    // 0.76.
                    alpha = smoothstep(0.16f, 0.68f, gather)
                    transformOrigin = TransformOrigin.Center
                }
                .testTag("cast-line-${i + 1}")
                .semantics {
                    contentDescription = if (landed) {
                        "第${i + 1}爻，${c.lineName(i)}，${c.model.hex(i, c.model.cur.toInt() == i)[4]}"
                    } else {
                        "第${i + 1}爻，待成"
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            GlyphText(
                if (labeled) c.lineName(i) else listOf("初", "二", "三", "四", "五", "上")[i],
                Face.BodyStrong, AppTheme.fs(12f), if (labeled) AppColor.moon2 else AppColor.moon3,
                Modifier.width(34.dp).alpha(1f - gather),
                align = TextAlign.End)
            // The bar flattens to zero height and fades out together over 0.42 to 0.74 of gather.
            LineBar(c, i, Modifier.size(150.dp, 9.dp).graphicsLayer {
                val bar = smoothstep(0.42f, 0.74f, gather)
                scaleY = 1f - bar
                alpha = 1f - bar
                transformOrigin = TransformOrigin.Center
            })
            Box(
                Modifier.size(width = 34.dp, height = 20.dp).alpha(1f - gather),
                contentAlignment = Alignment.CenterStart) {
                if (landed) {
                    val live = c.moving(i)
                    GlyphText(c.valueName(c.model.values[i].toInt()),
                        Face.BodyStrong, AppTheme.fs(11f),
                        if (live) AppColor.cinnabarHi else AppColor.moon3,
                        Modifier.alpha(if (c.isCurrent(i)) c.lineLabel.value.toFloat() else 1f))
                    if (live) GlyphText(
                        if (c.model.values[i].toInt() == 6) "×" else "○",
                        Face.BodyStrong, AppTheme.fs(16f), AppColor.cinnabarHi,
                        Modifier.offset(17.dp).size(17.dp, 20.dp).graphicsLayer {
                            // For the current line the mark grows from 0.42 scale and a -18° tilt
                            // to upright full size as lineLabel goes from 0 to 1.
                            val mark = if (c.isCurrent(i)) c.lineLabel.value.toFloat() else 1f
                            scaleX = 0.42f + mark * 0.58f
                            scaleY = 0.42f + mark * 0.58f
                            rotationZ = -18f * (1f - mark)
                            alpha = mark
                            transformOrigin = TransformOrigin.Center
                        },
                        align = TextAlign.Center)
                }
            }
        }
    }
}
