/*
 * Hosts the tabbed main area: every tab visited so far stays composed so its state survives a
 * switch, but only the selected tab is measured and drawn. TabShell records visited tabs in a
 * remembered list and sizes a content column that is capped on wide windows. It stacks the tab bar
 * over the content, which feeds the glass backdrop on dark themes. RetainedTab's measure policy
 * collapses hidden tabs to zero size.
 */
package com.dorbevia.liuyao.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Constraints
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import com.dorbevia.liuyao.ui.history.HistoryScreen
import com.dorbevia.liuyao.ui.home.HomeScreen
import com.dorbevia.liuyao.ui.profile.ProfileScreen

@Composable
fun TabShell(model: AppModel) {
    val tab = model.tab
    val routeOnTop = LocalRouteOnTop.current
    val focusManager = LocalFocusManager.current
    // Starts with the initial tab and only grows; entries are never removed, so a tab once visited
    // stays composed for the life of this composable.
    val retainedTabs = remember { mutableStateListOf(tab) }
    // The effect runs after composition, so on the frame of a switch the new tab is not in the
    // list yet.
    LaunchedEffect(tab) {
        if (!retainedTabs.contains(tab)) retainedTabs.add(tab)
    }
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().drawBehind { drawRect(AppColor.ink) },
        contentAlignment = Alignment.TopCenter
    ) {
        val columnModifier =
            if (maxWidth > AppSize.wideWindowThreshold) Modifier.width(AppSize.maxContentWidth)
            else Modifier.fillMaxWidth()
        // On the light theme there is no backdrop, so both captureBackdrop and TabBar receive
        // null.
        val glassBackdrop = if (AppColor.isLight) null else rememberGlassBackdrop()
        Box(
            modifier = columnModifier.fillMaxSize().padding(
                bottom = WindowInsets.tappableElement.asPaddingValues().calculateBottomPadding()
            )
        ) {
            // 主体区域：已访问过的 Tab 都保留在组合中，只有当前 Tab 参与布局。
            // 底栏叠放在主体之上，并以主体作为玻璃背景的取样源。
            Box(modifier = Modifier.fillMaxSize().captureBackdrop(glassBackdrop)) {
                // This covers the frame before the effect runs: with [0] retained, switching to 2
                // renders [0, 2]. Appending keeps earlier tabs at the same positions in the loop,
                // so their composition state is kept.
                val orderedTabs = if (retainedTabs.contains(tab)) retainedTabs else retainedTabs + tab
                orderedTabs.forEach { itemTab ->
                val visible = tab == itemTab
                RetainedTab(visible = visible) {
                    CompositionLocalProvider(
                        LocalRouteOnTop provides (routeOnTop && visible)
                    ) {
                        // Tab 1 is history, tab 2 is profile, and any other value falls back to
                        // home.
                        when (itemTab) {
                            1 -> HistoryScreen()
                            2 -> ProfileScreen()
                            else -> HomeScreen()
                        }
                    }
                }
            }
            }
            TabBar(
                current = tab,
                reduceMotion = model.reduceMotion,
                onSelect = {
                    if (it != tab) {
                        // 切换 Tab 前先清除输入焦点。
                        focusManager.clearFocus()
                        model.selectTab(it)
                    }
                },
                // 底栏固定在外层 Box 的底部居中。
                modifier = Modifier.align(Alignment.BottomCenter),
                backdrop = glassBackdrop
            )
        }
    }
}

// 不可见时内容仍保留在组合中，但不测量、不放置，占用 0×0。
@Composable
private fun RetainedTab(visible: Boolean, content: @Composable () -> Unit) {
    // Keyed on visible, so a switch creates a new policy and the layout is measured again under
    // the new rule.
    val policy = remember(visible) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(
                children: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // A hidden tab is not measured or placed and reports 0×0.
                if (!visible) return layout(0, 0) {}
                // single() holds because the content is always exactly one Box.
                val placeable = children.single().measure(constraints)
                return layout(placeable.width, placeable.height) {
                    placeable.place(0, 0)
                }
            }
        }
    }
    Layout(
        content = {
            Box(Modifier.fillMaxSize()) { content() }
        },
        measurePolicy = policy
    )
}
