/*
 * Builds the trailing card of a reading screen from a rounded container, indented dividers,
 * clickable rows and an animated reveal wrapper. A caller can place rows in the card with dividers
 * between them. For a collapsible row, it passes the same boolean as the row's `expanded` and as
 * the reveal's `expanded`, and flips it in `onClick`. Neither composable holds expansion state;
 * the caller owns it. Both animated pieces read `reduceMotion` from `LocalModel`, and when it is
 * set they use zero-length animations.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.ActionGlyph
import com.dorbevia.liuyao.ui.common.LocalModel

/**
 * 排卦的收尾卡：承载细尾巴 meta 行。`12dp` 圆角剪裁，`ink2` 底色，
 * `edge @0.24` 的 1dp 描边；内部为纵向排列的条目。
 */
@Composable
fun ReadingTailCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape feeds both clip and border, so the outline follows the clipped corners. Clipping
    // comes before background so the fill never paints past the rounded corners.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(AppColor.ink2)
                .border(1.dp, AppColor.edge(0.24f), shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

/**
 * 排卦尾巴卡内的行间淡分隔线（`rule @0.14`），左侧缩进 16dp；
 * 浅色主题下为 1px 细线，否则为 1dp。
 */
@Composable
fun ReadingTailDivider() {
    // In the light theme, one physical pixel is converted to dp. At density 3 this gives about
    // 0.33dp, a line one pixel tall instead of the three pixels that 1.dp would draw.
    val hairline = if (AppColor.isLight) with(LocalDensity.current) { 1f.toDp() } else 1.dp
    // Padding comes before fillMaxWidth, so the line starts 16dp in and spans the rest of the
    // width.
    Spacer(
        Modifier
            .padding(start = 16.dp)
            .fillMaxWidth()
            .height(hairline)
            .background(AppColor.rule(0.14f)),
    )
}

/**
 * 单行：主标题 + 可选的下级 detail（纵向叠放，铺满宽）+ 可选的状态字
 * （按 [stateColor] 取色）+ 行尾 glyph。整行可点击，按下时以淡金色底示意；
 * 有 detail 时最低行高 60dp，否则 52dp。
 * [expanded] 非空时行尾为 `down`，展开时旋转 180°；为空时行尾为 `next`。
 */
@Composable
fun ReadingTailRow(
    title: String,
    tag: String,
    state: String = "",
    detail: String = "",
    /** 非空 = 本行为折叠载体：行尾显示随展开态旋转的 `down` glyph。 */
    expanded: Boolean? = null,
    /** 状态字取色；默认 moon3。 */
    stateColor: Color = AppColor.moon3,
    onClick: () -> Unit,
) {
    // The source is remembered so the same instance survives recomposition. The clickable below
    // reports into it, which is what makes `pressed` track touches on this row.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    // 展开时 glyph 旋转 180°；reduceMotion 下时长为 0。
    val model = LocalModel.current
    // The target is 180 only when `expanded == true`. Both null and false give 0, so a row showing
    // `next` stays unrotated. A zero duration makes the glyph snap straight to its target.
    val disclosureRotation by animateFloatAsState(
        targetValue = if (expanded == true) 180f else 0f,
        animationSpec = tween(
            durationMillis = if (model.reduceMotion) 0 else Motion.ms(240),
            easing = AppMotion.inkCurve,
        ),
        label = "disclosure",
    )
    // The default ripple is off (`indication = null`), so the pressed state shows only through
    // this gold tint. Background and clickable come before the horizontal padding, so both the
    // tint and the touch area cover the padded edges.
    val rowMod =
        Modifier
            .fillMaxWidth()
            .background(AppColor.gold.copy(alpha = if (pressed) 0.08f else 0f))
            .clickable(
                interactionSource = src,
                indication = null,
                onClickLabel = title,
                role = Role.Button,
                onClick = onClick,
            ).padding(horizontal = 16.dp)

    // `heightIn` sets only a minimum, so a wrapping title or detail can make the row taller than
    // 52dp or 60dp. `testTag` exposes `tag` to UI tests.
    Row(
        rowMod
            .heightIn(min = if (detail.isEmpty()) 52.dp else 60.dp)
            .testTag(tag),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 标题块：主标题（14）+ 可选的下级 detail（11）
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The title column has weight 1, so it takes whatever width the state text and glyph
            // leave. A long title wraps here instead of pushing the glyph off the row.
            GlyphText(title, Face.BodyStrong, AppTheme.fs(14f), AppColor.moon)
            if (detail.isNotEmpty()) GlyphText(detail, Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
        }
        // When the state text is empty it is left out entirely, so `spacedBy` adds no extra 8dp
        // gap for it.
        if (state.isNotEmpty()) {
            GlyphText(state, Face.BodyStrong, AppTheme.fs(12f), stateColor)
        }
        // 旋转挂在 graphicsLayer 上，只影响绘制，不影响布局。
        ActionGlyph(
            name = if (expanded == null) "next" else "down",
            size = 12.dp,
            color = AppColor.moon3,
            modifier = Modifier.graphicsLayer { rotationZ = disclosureRotation },
        )
    }
}

/**
 * 排卦尾巴 meta 的逐条展开容器：`expandVertically`/`shrinkVertically`
 * （自顶部，`AppMotion.inkCurve`）配 `fadeIn`/`fadeOut`，时长取 `Motion.ms(240)`；
 * `reduceMotion` 时为零时长。
 */
@Composable
fun ReadingTailReveal(
    expanded: Boolean,
    content: @Composable () -> Unit,
) {
    val model = LocalModel.current
    // The same duration serves enter and exit, including every fade.
    val enterMs = if (model.reduceMotion) 0 else Motion.ms(240)
    // Expanding from Top and shrinking toward Top makes the content unfold downward and fold back
    // up under the row above it.
    AnimatedVisibility(
        visible = expanded,
        enter = expandVertically(
            tween(durationMillis = enterMs, easing = AppMotion.inkCurve),
            expandFrom = Alignment.Top,
        ) + fadeIn(tween(durationMillis = enterMs)),
        exit = shrinkVertically(
            tween(durationMillis = enterMs, easing = AppMotion.inkCurve),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(tween(durationMillis = enterMs)),
    ) {
        // The content is composed only while visible or while animating out. Once it is fully
        // collapsed it leaves composition.
        content()
    }
}
