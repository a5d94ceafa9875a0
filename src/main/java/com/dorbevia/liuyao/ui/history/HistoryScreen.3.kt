package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.tabBarInset
import com.dorbevia.liuyao.ui.common.CircleIconButton
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.GoldText
import com.dorbevia.liuyao.ui.common.tap
import kotlinx.coroutines.CoroutineScope

// Body of the history page: title row with summary and filter button, active-filter row,
// error block with retry, the record list area and a closing hint line.
@Composable
fun historyScreenPageContent(
    state: HistoryListState,
    records: List<CastRecord>,
    filtered: List<CastRecord>,
    model: AppModel,
    scope: CoroutineScope,
    errorState: MutableState<String>,
    selectedState: MutableState<CastRecord?>,
    loadingState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    services: AppServices,
    pendingDelete: MutableState<CastRecord?>,
    showDeleteDialog: MutableState<Boolean>,
    animatable: Animatable<Float, AnimationVector1D>,
    counter: MutableState<Int>,
) {
    Column(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // ── 标题行（左：标题+摘要，右：筛选按钮）──────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 24.dp, end = 24.dp, top = 58.dp + 8.dp, bottom = 26.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                GoldText("卦例", 40f, tracking = 4f)
                // The summary reads the clock on each recomposition, so its time-based text only
                // refreshes when something else recomposes this row.
                GlyphText(
                    HistoryPresentation.summary(records, System.currentTimeMillis(), model.engine),
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.moon3,
                    tracking = AppTheme.fs(2f),
                    modifier = Modifier.testTag("history-summary"),
                )
            }
            // With no records there is nothing to filter, so the button is omitted. An active
            // category row can still appear below.
            if (records.isNotEmpty()) {
                // "全部" is the no-filter value. The active-filter row below and the clear action
                // compare against or set the same string, so all three must change together.
                val allCat = state.category == "全部"
                // The click lambda is remembered per model, records, state and scope, so a new
                // record list or filter state rebuilds it.
                CircleIconButton(
                    name = "filter",
                    description = if (allCat) "按类别筛选，未筛选" else "按类别筛选，当前：${state.category}",
                    stroke = AppColor.edge(if (allCat) 0.28f else 1f),
                    // 仅深色主题下，筛选激活时加淡金底
                    bg = if (!AppColor.isLight && !allCat) AppColor.gold.copy(alpha = 0.14f) else Color.Transparent,
                    fg = if (AppColor.isLight && !allCat) AppColor.chosenMark else AppColor.glyph,
                    modifier = Modifier
                        .offset(x = AppDecor.iconShift(44.dp, 17.dp)),
                    tag = "history-filter",
                    onClick = remember(model, records, state, scope) { { filterHistory(model, records, state, scope) } },
                )
            }
        }

        // The active category and its match count show whenever a filter is set, including when
        // nothing matches.
        if (state.category != "全部") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 24.dp, end = 24.dp, bottom = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GlyphText(
                    "筛选：${state.category} · ${filtered.size} 卦",
                    face = Face.BodyStrong,
                    size = AppTheme.fs(12f),
                    color = AppColor.gold,
                    modifier = Modifier.weight(1f),
                )
                // The 44dp minimum height keeps the text-sized clear action a usable touch target.
                Box(
                    modifier = Modifier
                        .heightIn(min = 44.dp)
                        .tap(
                            label = "清除筛选",
                            onClick = remember(state, scope) { { state.select("全部", scope) } },
                        )
                        .testTag("history-filter-clear"),
                    contentAlignment = Alignment.Center,
                ) {
                    GlyphText("清除筛选", face = Face.BodyStrong, size = AppTheme.fs(12f), color = AppColor.gold)
                }
            }
        }

        // Errors show only while no record is selected, so a failure never appears behind an open
        // record, and only when there is a message to show.
        if (errorState.value.isNotEmpty() && selectedState.value == null) {
            Column(
                modifier = Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlyphText(errorState.value, face = Face.Body, size = AppTheme.fs(15f), color = AppColor.cinnabarHi)
                GoldButton(
                    title = "重新读取",
                    tag = "history-retry",
                    reduceMotion = model.reduceMotion,
                    onClick = remember(model) { { refreshHistory(model, loadingState, noticeState, errorState) } },
                )
            }
        }

        // weight(1f) gives the list all height left after the header, filter, error and hint rows,
        // which keeps the hint pinned to the bottom. The BoxWithConstraints scope is passed on so
        // the content can size itself from the measured constraints.
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp)) {
            historyScreenBoxContent(
                records,
                filtered,
                state,
                model,
                errorState,
                scope,
                services,
                pendingDelete,
                showDeleteDialog,
                animatable,
                noticeState,
                counter,
                loadingState,
                selectedState,
                boxScope = this,
            )
        }

        // Both checks are needed: under an active category the filtered list can be empty while
        // records exist, and then there is no row to swipe.
        if (records.isNotEmpty() && filtered.isNotEmpty()) {
            GlyphText(
                "左滑卦例可删除 · 删除不可恢复",
                face = Face.BodyStrong,
                size = AppTheme.fs(11f),
                color = AppColor.moon3,
                tracking = AppTheme.fs(1f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp, bottom = tabBarInset() + 10.dp),
                align = TextAlign.Center,
            )
        }
    }
}
