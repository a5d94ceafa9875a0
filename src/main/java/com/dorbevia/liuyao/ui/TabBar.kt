/*
 * Draws the three-tab bottom bar: a theme-dependent backdrop with a top rule, one icon-and-label
 * cell per tab, and a dot that slides under the selected tab. TabBar records its own measured
 * width in barWidth and passes it to SelectionDot. SelectionDot turns the selected index into a
 * fraction of that width, and keeps the dot hidden until the first measurement. Heights come from
 * tabBarContentHeight, which grows with font scale, plus the bottom spacing added by tabBarInset.
 * The label, icon and accent lists are all indexed by the same tab index, so they must stay in
 * step.
 */
package com.dorbevia.liuyao.ui

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTabBar
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.GlassBarSurface
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.inkTap
import kotlin.math.roundToInt

/** 三枚 tab 的标签：问事 · 卦例 · 我的。 */
private val LABELS = listOf("问事", "卦例", "我的")

/** 深色主题下各枚 tab 的描边图标：太极 · 卷轴 · 玉佩。 */
private val ICONS = listOf("taiji", "scroll", "jade")

/** 清简主题下未选中 tab 的轮廓图层。 */
private val LIGHT_ICONS = listOf(listOf("taiji"), listOf("volume"), listOf("figureHead", "figureRobe", "figureCollar"))

/** 清简主题下选中 tab 的实心图层。 */
private val LIGHT_SOLID = listOf(listOf("taijiYin"), listOf("volumeCover"), listOf("figureHead", "figureBun", "figureRobe"))

/** 深色主题下选中 tab 叠加的朱砂点睛图层。 */
private val ACCENTS = listOf("taijiAccent", "scrollAccent", "jadeAccent")

/**
 * 底部 Tab 栏。
 *
 * @param current 当前选中 tab（0 问事 / 1 卦例 / 2 我的）。
 * @param reduceMotion 系统「减弱动态效果」——指示点瞬移、呼吸停用。
 * @param onSelect 切换回调。
 * @param backdrop 深色主题玻璃底板取样的背景图层。
 */
@Composable
fun TabBar(
    current: Int,
    reduceMotion: Boolean,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: GraphicsLayer? = null,
) {
    // 标签区高度随 fontScale 缩放（17dp 基准）。
    val labelHeight: Dp = (AppTheme.fontScale() * AppTabBar.labelHeight).dp

    // Width in pixels, written on each size change. It stays 0 until the first layout pass, and
    // SelectionDot treats 0 as "not yet measured".
    var barWidth by remember { mutableIntStateOf(0) }

    // The box is tabBarInset() tall, while the inner Row only takes tabBarContentHeight(). The
    // difference is left as empty space beneath the tabs.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(tabBarInset())
            .onSizeChanged { barWidth = it.width }
            .testTag("bottom-tab-bar")
            .drawWithContent {
                // The content is drawn first so the rule paints over the backdrop and tab cells
                // rather than under them.
                drawContent()
                // 顶部细线：深色主题 1dp，清简 1px。
                val stroke = if (!AppColor.isLight) {
                    // The dark theme uses one dp, so at a density of 3 the stroke is 3px. The
                    // light theme always uses a single pixel whatever the density.
                    Dp(1f).toPx()
                } else {
                    1f
                }
                // Centering the line at half the stroke width keeps the whole stroke inside the
                // top edge instead of half of it falling outside the bar.
                drawLine(
                    color = AppColor.rule(AppTabBar.borderAlpha),
                    start = Offset(0f, stroke / 2f),
                    end = Offset(size.width, stroke / 2f),
                    strokeWidth = stroke,
                )
            },
    ) {
        // The backdrop parameter is only read in the dark branch; the light theme ignores it.
        if (AppColor.isLight) {
            // 清简：实色底板。
            Box(Modifier.matchParentSize().background(AppColor.ink))
        } else {
            // 深色：半透明玻璃底板。
            GlassBarSurface(backdrop, { 1f }, true)
        }

        // 三个 tab 等分整宽。
        Row(
            modifier = Modifier.fillMaxWidth().height(tabBarContentHeight()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The tab count comes from LABELS alone. ICONS, LIGHT_ICONS, LIGHT_SOLID and ACCENTS
            // are indexed with the same idx, so each must hold at least as many entries.
            LABELS.indices.forEach { idx ->
                TabItem(
                    index = idx,
                    selected = (idx == current),
                    labelHeight = labelHeight,
                    onSelect = onSelect,
                )
            }
        }

        // 选中指示点：跟随 current 平滑滑动。
        SelectionDot(
            current = current,
            barWidth = barWidth,
            labelHeight = labelHeight,
            reduceMotion = reduceMotion,
        )
    }
}

/** 单个 tab 槽：图标（按主题分形式）+ 标签字。 */
@Composable
private fun RowScope.TabItem(
    index: Int,
    selected: Boolean,
    labelHeight: Dp,
    onSelect: (Int) -> Unit,
) {
    // index must lie within LABELS and the icon lists. TabBar only passes LABELS.indices.
    val title = LABELS[index]
    // One color drives the icon, the label and most icon details, so selection recolors the whole
    // cell together.
    val glyphColor = if (selected) AppColor.accent else AppColor.moon3

    val itemModifier = Modifier
        .weight(1f)
        .fillMaxHeight()
        .testTag("tab-item-$index")
        .semantics(mergeDescendants = false) {
            // The label doubles as the accessibility name. Selection is reported through the
            // selected flag and stateDescription instead.
            contentDescription = title
            this.selected = selected
            // 选中/未选中用独立的 stateDescription，不进 contentDescription。
            stateDescription = if (selected) "已选中" else "切换页签"
        }
        // 整格可点。
        .inkTap(true, title, Role.Tab) { onSelect(index) }
        .padding(top = AppTabBar.paddingTop)

    // The stack here is top padding, icon, gap, label, and SelectionDot's Y formula repeats it.
    // Changing the padding, gap, icon size or label height here needs the same change there, or
    // the dot drifts off position.
    Column(
        modifier = itemModifier,
        verticalArrangement = Arrangement.spacedBy(AppTabBar.itemGap),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // All StrokeIcon calls in this box overlap at the same size. Later calls paint over
        // earlier ones, so their order matters.
        Box(modifier = Modifier.size(AppTabBar.iconSize)) {
            if (AppColor.isLight) {
                // 清简：未选中为细线轮廓；选中为实心图层，再叠墨色细节。
                if (selected) {
                    // The filled layers go down first. The details in the when below then draw on
                    // top, some in AppColor.ink, so they stand out against the accent fill.
                    LIGHT_SOLID[index].forEach { StrokeIcon(name = it, size = AppTabBar.iconSize, color = glyphColor, filled = true) }
                    // Any index other than 0 or 1 falls through to else, which draws the collar
                    // detail.
                    when (index) {
                        0 -> {
                            StrokeIcon("taijiRim", AppTabBar.iconSize, color = glyphColor)
                            StrokeIcon("taijiEyeYang", AppTabBar.iconSize, color = glyphColor, filled = true)
                            // The yin eye is filled with ink rather than the accent, so it reads
                            // against the accent-filled half.
                            StrokeIcon("taijiEyeYin", AppTabBar.iconSize, color = AppColor.ink, filled = true)
                        }
                        1 -> {
                            StrokeIcon("volumeThread", AppTabBar.iconSize, color = AppColor.ink, strokeWidth = 1.1f)
                            StrokeIcon("volumeSlip", AppTabBar.iconSize, color = AppColor.ink, filled = true)
                        }
                        else -> StrokeIcon("figureCollar", AppTabBar.iconSize, color = AppColor.ink, strokeWidth = 1.25f)
                    }
                } else {
                    // Unselected light icons are outlines only. Index 1 gets no extra filled
                    // layer, index 0 adds its eyes and index 2 adds the bun.
                    LIGHT_ICONS[index].forEach { StrokeIcon(name = it, size = AppTabBar.iconSize, color = glyphColor) }
                    if (index != 1) {
                        StrokeIcon(if (index == 0) "taijiEyes" else "figureBun", AppTabBar.iconSize, color = glyphColor, filled = true)
                    }
                }
            } else {
                // 深色：描边图标，选中时加粗并叠朱砂点睛。
                StrokeIcon(ICONS[index], AppTabBar.iconSize, color = glyphColor, strokeWidth = if (selected) AppTabBar.strokeActive else 1.35f)
                // The taiji eyes are drawn for tab 0 whether or not it is selected. Only the
                // stroke width and accent change on selection.
                if (index == 0) StrokeIcon("taijiEyes", AppTabBar.iconSize, color = glyphColor, filled = true)
                if (selected) {
                    // Accents are filled for tabs 0 and 1 and drawn as a stroke for tab 2.
                    StrokeIcon(ACCENTS[index], AppTabBar.iconSize, color = AppColor.cinnabarHi, strokeWidth = 1.5f, filled = index < 2)
                }
            }
        }

        // 标签：选中 accent / 未选中 moon3。
        GlyphText(
            text = title,
            face = Face.BodyStrong,
            size = AppTheme.fs(12f),
            color = glyphColor,
            modifier = Modifier.height(labelHeight),
            letterSpacing = AppTheme.fs(AppDecor.track(AppTabBar.labelSpacing)),
            maxLines = 1,
        )
    }
}

/** 选中指示点：跟随 current 平滑滑动 + 呼吸（reduceMotion 时常亮）。 */
@Composable
private fun SelectionDot(
    current: Int,
    barWidth: Int,
    labelHeight: Dp,
    reduceMotion: Boolean,
) {
    // Density converts the dot size to pixels, and that value is used to center the dot on the
    // tab's midpoint.
    val density = LocalDensity.current
    val diameter: Dp = AppTabBar.dotSize
    val diameterPx = with(density) { diameter.toPx() }

    // 所在 tab 中心占整宽的比例；reduceMotion 时瞬移。
    val centerFraction by animateFloatAsState(
        targetValue = (current + 0.5f) / LABELS.size.toFloat(),
        animationSpec = if (reduceMotion) tween(0) else Motion.tween(AppMotion.tabSwitch, AppMotion.inkCurve),
        label = "tab-dot-x",
    )

    // 呼吸：0.55 ↔ 1.0 往返；reduceMotion 时固定常亮。
    val breathing = !reduceMotion
    // The target center fraction is (current + 0.5) / 3. Tab 0 gives about 0.167, tab 1 gives 0.5
    // and tab 2 gives about 0.833.
    val breathAlpha = if (breathing) {
        // The transition exists only while breathing is on. Switching reduceMotion off later
        // creates a fresh one, which starts again from breatheLow.
        val transition = rememberInfiniteTransition(label = "tab-dot-breath")
        // Reading .value here, during composition, makes the dot recompose on every frame of the
        // breathing cycle.
        transition.animateFloat(
            initialValue = AppTabBar.breatheLow,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(
                    Motion.ms(2500),
                    easing = EaseInOut,
                ),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "tab-dot-alpha",
        ).value
    } else {
        // With reduced motion the dot stays at full opacity and no infinite transition is created.
        1f
    }

    // Y：标签之下（= paddingTop + iconSize + itemGap + labelHeight + itemGap）。
    val dotTopY: Dp =
        AppTabBar.paddingTop + AppTabBar.iconSize + AppTabBar.itemGap + labelHeight +
            AppTabBar.itemGap

    // The dot sits at the parent box's top-left corner and is moved entirely by offset.
    // centerFraction is read inside the offset lambda, so the slide is applied at placement time.
    Box(
        modifier = Modifier
            .offset {
                // With barWidth 1080 and current 2, the center is at 1080 × 0.833 = 900. x is 900
                // minus half the dot diameter in pixels, so the dot's middle lands on the tab's
                // middle.
                IntOffset(
                    x = (barWidth * centerFraction - diameterPx / 2f).roundToInt(),
                    y = dotTopY.roundToPx(),
                )
            }
            .size(diameter)
            // 测得栏宽之前隐藏。
            .graphicsLayer { alpha = if (barWidth > 0) breathAlpha else 0f }
            .background(AppColor.accent, CircleShape)
            .testTag("tab-selection-dot"),
    )
}

/**
 * tab 栏总高度：内容高度 + 底部留白。
 *
 * 底部留白取 28dp 与（导航栏 inset − 可点区域 inset）中的较大者。
 */
@Composable
fun tabBarInset(): Dp {
    // The navigation bar and tappable element insets are read here. Their difference is the part
    // of the bottom inset that does not need to stay tappable.
    val navBars = WindowInsets.navigationBars
    val bottomNav = navBars.asPaddingValues().calculateBottomPadding()
    val bottomTappable = WindowInsets.tappableElement.asPaddingValues().calculateBottomPadding()
    // With a 48dp navigation inset and a 0dp tappable inset, the spacing is max(28, 48) = 48dp.
    // With 24dp for both, the difference is 0, so the 28dp floor applies. Content height grows
    // with font scale: at 1.3 and a label height of 17 it is 0.3 × 17 = 5.1dp taller.
    return tabBarContentHeight() + maxOf(28.dp, bottomNav - bottomTappable)
}

/** tab 内容高度：AppSpace.tabBarHeight，字号放大时按 17dp 基准增高。 */
@Composable
private fun tabBarContentHeight(): Dp = AppSpace.tabBarHeight + (AppTheme.fontScale() - 1f) * AppTabBar.labelHeight.dp
