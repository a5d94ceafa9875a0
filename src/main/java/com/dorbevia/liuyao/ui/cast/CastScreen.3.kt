package com.dorbevia.liuyao.ui.cast

import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.MediaImage
import java.util.Calendar
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun Dial(dialStartedAt: () -> Double, reduced: Boolean, modifier: Modifier = Modifier) {
    // 罗盘已转动的毫秒数，每帧由 dialStartedAt 推算
    val ms = remember { mutableLongStateOf(0L) }
    // 窗口非活动或减弱动效时不再逐帧更新
    val active = AppLifecycle.windowActive && !reduced
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // Elapsed time is recomputed from dialStartedAt every frame, so a changed start time takes
        // effect on the next frame. When inactive, ms keeps its last value and the dial stays
        // frozen at that angle.
        while (true) withFrameMillis { ms.value = SystemClock.uptimeMillis() - (dialStartedAt() * 1000).toLong() }
    }
    val sec = ms.longValue / 1000.0
    // 四时地支：高亮当前时辰对应的支
    val h = LocalModel.current.clockNow
    val hr = remember(h) { Calendar.getInstance().apply { timeInMillis = h }.get(Calendar.HOUR_OF_DAY) }
    // Hours 23 and 0 both give 0 (子), 1 and 2 give 1, so each branch covers two hours.
    val branch = ((hr + 1) / 2) % 12    // hr=0→子…
    val branches = listOf("午", "未", "申", "酉", "戌", "亥", "子", "丑", "寅", "卯", "辰", "巳")
    Box(modifier.size(330.dp)) {
        // 1.5 degrees per second, one full turn every 240 s.
        Box(Modifier.size(330.dp).graphicsLayer { rotationZ = (sec * 360 / 240).toFloat() }) {
            MediaImage(if (AppColor.isLight()) "raster/dial_outer_light.png" else "raster/dial_outer.png", Modifier.size(330.dp))
            // 十二支沿半径 148 的圆均布
            branches.forEachIndexed { i, t ->
                val a = i * PI / 6
                // The list starts at 午, so (i + 6) % 12 turns the index into the branch number.
                // For example, i=6 (子) gives 0.
                GlyphText(t, Face.Title, AppTheme.fs(13.dp),
                    if ((i + 6) % 12 == branch) AppColor.chosenMark else AppColor.gold,
                    Modifier.offset(x = (155 + sin(a) * 148).toFloat().dp, y = (155 - cos(a) * 148).toFloat().dp).size(20.dp)
                        .graphicsLayer { rotationZ = i * 30f; transformOrigin = TransformOrigin(64f / 40f, 148f / 20f) },
                    textAlign = TextAlign.Center)
            }
        }
        // Turns the opposite way at 3 degrees per second, one turn every 120 s, starting 4 degrees
        // off.
        MediaImage(if (AppColor.isLight()) "raster/dial_inner_light.png" else "raster/dial_inner.png",
            Modifier.size(330.dp).graphicsLayer { rotationZ = (-sec * 3.0 + 4.0).toFloat(); transformOrigin = TransformOrigin.Center })
    }
}
