package com.dorbevia.liuyao.ui.cast

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.AppSettings
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.CircleIconButton

// Fades in with the given progress; until settled, also slides down from 6dp above.
private fun GraphicsLayerScope.fadeSlideIn(progress: Float, settled: Boolean) {
    alpha = progress
    // At progress 0.25 the offset is (1 - 0.25) × -6 = -4.5dp, converted to pixels with the
    // layer's density. Once settled, the offset is 0 whatever the progress.
    translationY = if (settled) 0f else Dp((1f - progress) * -6f).toPx()
}

// Leaves the cast screen only while no line has been cast yet.
private fun exitIfEmpty(model: AppModel, controller: CastController) {
    if (model.values.isEmpty()) {
        controller.exit()
    }
}

// Shrinks by up to 12% around the top centre.
private fun GraphicsLayerScope.shrinkFromTop(progress: Float) {
    // Progress 1 gives scale 0.88 and progress 0.5 gives 0.94. The top edge stays put.
    val scale = 1f - progress * 0.12f
    scaleX = scale
    scaleY = scale
    transformOrigin = TransformOrigin(0.5f, 0f)
}

private fun saveCast(controller: CastController) {
    controller.save()
}

private fun scrollOffset(state: ScrollState): Int = state.value

private fun GraphicsLayerScope.fade(progress: Float) {
    alpha = progress
}

// Sound toggle before the first line is cast, line counter afterwards.
@Composable
private fun CastHeaderEnd(model: AppModel, controller: CastController) {
    if (model.values.isEmpty()) {
        // The opacity value is read through Number, so any numeric animation type converts to
        // Float.
        Box(Modifier.alpha((controller.idleOpacity.value as Number).toFloat())) {
            CircleIconButton(
                if (model.settings.soundOn) "chime" else "muted",
                if (model.settings.soundOn) "\u5173\u95ed\u97f3\u6548" else "\u5f00\u542f\u97f3\u6548",
                testTag = "cast-sound",
                enabled = !controller.sinking,
                onClick = { toggleSound(model) },
            )
        }
    } else {
        GlyphText(
            "${model.values.size}/6",
            Face.Title,
            AppTheme.fs(14f),
            AppColor.Gold,
            Modifier
                .alpha((controller.linesOpacity.value as Number).toFloat())
                .testTag("cast-count"),
        )
    }
}

private fun toggleSound(model: AppModel) {
    // Flips only soundOn and copies every other setting unchanged.
    model.updateSettings { it: AppSettings -> it.copy(soundOn = !it.soundOn) }
}

private fun endSink(controller: CastController, animator: SinkInkAnimator) {
    controller.finishSink()
    animator.stop()
}
