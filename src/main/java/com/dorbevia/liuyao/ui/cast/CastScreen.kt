package com.dorbevia.liuyao.ui.cast

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.plainTap
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.common.topSafe

// Body of the cast page, drawn inside the page frame's box: backdrop glyphs,
// the scrolling column with question, title, stage, lines, error and footer,
// then the top bar and the sinking overlay.
@Composable
fun CastScreenContent(
    controller: CastController,
    layer: GraphicsLayer,
    state: ScrollState,
    progress: Float,
    animator: SinkInkAnimator,
    topSpacing: Dp,
    active: Boolean,
    model: AppModel,
    collapse: Float,
    collapsedHeight: Float,
    promptY: Float,
    promptIndex: Int,
    promptSpacing: Float,
    content: BoxScope,
) {
    content.apply {
        // Backdrop glyphs appear only in the dark theme. The two glyphs cross-fade: the first at 1
        // - layoutPhase, the second at layoutPhase. Both are scaled by 0.045, so neither passes
        // 4.5% opacity.
        if (!AppColor.isLight()) {
            // Faint backdrop glyphs, cross-fading with the layout phase.
            repeat(2) { index ->
                GlyphText(
                    text = if (index == 0) "卜" else "爻",
                    face = Face.Display,
                    size = AppTheme.fs(300f),
                    color = AppColor.gold,
                    modifier = Modifier
                        .offset(x = (-40).dp, y = 430.dp)
                        .size(300.dp)
                        .alpha((if (index == 0) 1f - controller.layoutPhase.value else controller.layoutPhase.value) * 0.045f),
                )
            }
        }
        // Scrolling is locked while the lines gather, and once gathered it stays locked until
        // holdReady is set.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .captureBackdrop(layer)
                .verticalScroll(
                    state,
                    enabled = !controller.gathering && (!controller.gathered || controller.holdReady),
                )
                .testTag("cast-scroll"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(topSpacing))
            Row(
                Modifier
                    .padding(top = 18.dp)
                    .graphicsLayer { applyQuestionLayer(progress, active, this) }
                    .then(
                        if (AppColor.isLight()) {
                            // The light theme stretches the question row to the width minus 24 on
                            // each side, with a minimum height of 44.
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp)
                                .heightIn(min = 44.dp)
                        } else {
                            // The dark theme keeps a fixed 300 by 44 pill.
                            Modifier.size(300.dp, 44.dp)
                        },
                    )
                    .background(AppColor.panel(.05f), RoundedCornerShape(20.dp))
                    .border(1.dp, AppColor.edge(.2f), RoundedCornerShape(20.dp))
                    .tap(model.values.isEmpty(), "修改问题") { toggleQuestionEdit(model, controller) }
                    .padding(start = 16.dp, end = 14.dp)
                    .testTag("cast-question"),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty question falls back to a placeholder so the row is never blank. The
                // text is limited to one line.
                GlyphText(
                    "问：${model.question.ifEmpty { "心中默念的那一件事" }}",
                    Face.BodyStrong,
                    AppTheme.fs(12f),
                    AppColor.moon2,
                    Modifier.weight(1f),
                    maxLines = 1,
                )
                // The edit brush fades out as layoutPhase rises.
                StrokeIcon("brush", 14.dp, AppColor.moon3, modifier = Modifier.alpha(1f - controller.layoutPhase.value))
            }
            GlyphText(
                when {
                    controller.gathering -> "六爻归位"
                    controller.gathered -> "六爻已成"
                    // Order matters: gathering and gathered win over the line count. Past this
                    // branch landed must be 1..6, because landed - 1 indexes the six numerals and
                    // lineName; landed 3 shows "第三爻" with lineName(2).
                    controller.landed == 0 -> "心中默念问题三遍"
                    else -> "第${listOf("一", "二", "三", "四", "五", "六")[controller.landed - 1]}爻 · ${controller.lineName(controller.landed - 1)}"
                },
                Face.uiTitle,
                AppTheme.fs(16f),
                AppColor.moon,
                Modifier
                    .padding(top = (22f - 8f * collapse).dp)
                    .size(width = 300.dp, height = 20.dp)
                    .alpha(progress),
                letterSpacing = AppTheme.fs(4f),
                textAlign = TextAlign.Center,
            )
            // Height is 15 * collapse and clipped, so the label takes no space at collapse 0. Its
            // alpha also falls to zero as gatherProgress reaches 1.
            GlyphText(
                controller.lastLabel,
                Face.BodyStrong,
                AppTheme.fs(12f),
                AppColor.moon3,
                Modifier
                    .padding(top = (4f * collapse).dp)
                    .fillMaxWidth()
                    .height((15f * collapse).dp)
                    .clipToBounds()
                    .alpha(controller.layoutPhase.value * (1f - controller.gatherProgress.value)),
                textAlign = TextAlign.Center,
            )
            // Slot for the stage, interpolated by collapse. At collapse 0 it is 26 from the top
            // and 344 high; at collapse 1 it is 4 from the top and 300 high.
            Box(
                Modifier
                    .padding(top = (26f - 22f * collapse).dp)
                    .height((344f - 44f * collapse).dp)
                    .width(330.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // requiredSize with an unbounded wrapContentHeight keeps the stage laid out at a
                // full 330 by 330 even when the parent box is shorter, so it can overflow it. Only
                // the collapse layer changes how it looks.
                Box(
                    Modifier
                        .wrapContentHeight(Alignment.Top, unbounded = true)
                        .requiredSize(330.dp)
                        .graphicsLayer { applyCollapseLayer(collapse, this) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    Stage(controller, animator, active)
                }
            }

            // Height runs from collapsedHeight at collapse 0 to 177 at collapse 1. With
            // collapsedHeight 100 and collapse 0.5 it is 100 + 77 * 0.5 = 138.5.
            Box(
                Modifier.height((collapsedHeight + (177f - collapsedHeight) * collapse).dp).fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // The idle prompt and the formed lines share this box and overlap. They are shown
                // in turn only through their opacities, each scaled by bottomEntrance.
                IdlePrompt(
                    promptY,
                    promptIndex,
                    promptSpacing,
                    Modifier.alpha(controller.idleOpacity.value * controller.bottomEntrance.value),
                )
                FormedLines(
                    controller,
                    Modifier
                        .padding(vertical = 6.dp)
                        .height(177.dp)
                        .alpha(controller.linesOpacity.value * controller.bottomEntrance.value),
                )
            }

            // The error block and its retry button appear only while model.error is non-empty.
            if (model.error.isNotEmpty()) {
                Column(
                    Modifier.padding(start = 16.dp, end = 16.dp, bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    GlyphText(
                        model.error,
                        Face.Body,
                        AppTheme.fs(15f),
                        AppColor.cinnabarHi,
                        Modifier.fillMaxWidth().height(45.dp),
                        textAlign = TextAlign.Center,
                    )
                    GoldButton(
                        "重试保存",
                        testTag = "cast-retry",
                        active = active,
                        onClick = { retrySave(controller) },
                    )
                }
            }
            GlyphText(
                controller.footerText,
                Face.uiTitle,
                AppTheme.fs(13f),
                AppColor.moon3,
                Modifier
                    .padding(top = 24.dp, bottom = 34.dp)
                    .alpha(controller.bottomEntrance.value),
                letterSpacing = AppTheme.fs(3f),
            )
        }
        // The back bar uses the scroll lock's rule and is also disabled while sinking or tossing.
        FixedTopBar(
            title = "摇卦",
            onBack = controller::castBackAction,
            testTag = "cast-back",
            backdrop = layer,
            scrollOffset = { state.scrollValue() },
            modifier = Modifier.graphicsLayer { applyTitleLayer(progress, this) },
            enabled = !controller.sinking && !controller.tossing && !controller.gathering && (!controller.gathered || controller.holdReady),
        ) {
            backBarContent(model, controller)
        }
        // The sinking overlay is drawn last so it sits above the column and the top bar. A tap
        // anywhere on it skips the animation.
        if (controller.sinking) {
            Column(
                Modifier
                    .fillMaxSize()
                    .plainTap("轻点任意处跳过") { controller.skipSink(animator) }
                    .testTag("sink-skip"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                GlyphText(
                    "问已书 · 入壳",
                    Face.uiTitle,
                    AppTheme.fs(12f),
                    AppColor.moon3,
                    Modifier.padding(top = topSafe()).height(44.dp).wrapContentSize(),
                    letterSpacing = AppTheme.fs(4f),
                )
                Spacer(Modifier.weight(1f))
                GlyphText(
                    "轻点任意处跳过",
                    Face.BodyStrong,
                    AppTheme.fs(11f),
                    AppColor.moon3,
                    Modifier.padding(bottom = 34.dp),
                    letterSpacing = AppTheme.fs(2f),
                )
            }
        }
    }
}
