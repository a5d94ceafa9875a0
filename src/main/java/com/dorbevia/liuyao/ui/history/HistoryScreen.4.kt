package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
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
import kotlinx.coroutines.CoroutineScope

// Scrollable history list: the empty state, the empty-category hint, or the months
// with their swipeable cast rows.
@Composable
@Suppress("ktlint:standard:function-naming", "ktlint:standard:function-signature")
internal fun BoxWithConstraintsScope.historyListContent(
    records: List<CastRecord>,
    filtered: List<CastRecord>,
    listState: HistoryListState,
    model: AppModel,
    searchState: MutableState<String>,
    coroutineScope: CoroutineScope,
    services: AppServices,
    selectedIdState: MutableState<String>,
    deleteState: MutableState<Boolean>,
    pressedKeyState: Animatable<Float, AnimationVector1D>,
    editRecordState: MutableState<Boolean>,
    reviewCaseState: MutableState<Boolean>,
    dragState: MutableState<Float>,
    settleDragState: MutableState<Float>,
) {
    // The bottom padding comes after verticalScroll, so it is part of the scrolled content and
    // lets the last row scroll clear of the tab bar plus 16dp.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = tabBarInset() + 16.dp)
                .testTag("history-list"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (records.isEmpty()) {
            // With no records at all, the empty state shows only while the search text is empty.
            // Its minimum height is the full viewport height from the constraints scope, so it
            // fills the screen even inside the scrolling column.
            if (searchText(searchState).isEmpty()) Empty(Modifier.heightIn(min = maxHeight))
        } else if (filtered.isEmpty()) {
            GlyphText(
                "这个类别暂时没有卦例",
                face = Face.Body,
                size = AppTheme.fs(15f),
                color = AppColor.moon2,
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
                align = TextAlign.Center,
            )
        } else {
            // Months are grouped from the full record list, with the selected category, the
            // lunar-time setting and the engine passed in.
            val months = HistoryPresentation.months(records, listState.category, model.settings.lunarTime, model.engine)
            months.forEach { month ->
                key("month:${month.id}") {
                    // The entrance key joins the month id and the category, so the same month
                    // under another category is a distinct entrance key. Rows below use only the
                    // record id.
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .entrance("month:${month.id}${listState.category}", listState)
                                .rowExtent(listState.monthExtent(month.records))
                                .padding(bottom = 12.dp)
                                .testTag("history-month-${month.id}"),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        GlyphText(
                            month.title,
                            Face.uiTitle,
                            AppTheme.fs(13f),
                            AppColor.labelText,
                            letterSpacing = AppTheme.fs(AppDecor.track(3f)),
                        )
                        Box(
                            Modifier
                                .weight(1f)
                                .height(1.dp)
                                .background(
                                    Brush.horizontalGradient(
                                        listOf(AppColor.edge(0.35f), Color.Transparent),
                                    ),
                                ),
                        )
                    }
                }
                month.records.forEachIndexed { ri, record ->
                    key("cast:${record.id}") {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .entrance(record.id, listState)
                                .rowExtent(listState.extent(record.id)),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // A single selected id backs every row, so at most one row counts as
                            // selected at a time.
                            val isSelected = selectedId(selectedIdState) == record.id
                            val reduceMotion = model.reduceMotion
                            // The delete lambda is rebuilt only when the model, scope, services or
                            // record change. The MutableState holders are read through as they
                            // stand.
                            val onDelete =
                                remember(model, coroutineScope, services, record) {
                                    {
                                        deleteRecordAction(
                                            record,
                                            model,
                                            deleteState,
                                            coroutineScope,
                                            services,
                                            searchState,
                                        )
                                    }
                                }
                            val deleteAction = "删除这一卦" to onDelete
                            // Both callbacks are remembered per record, so SwipeRow receives
                            // stable lambdas across recompositions.
                            val onCollapse = remember(record) { { clearSelection(record, selectedIdState) } }
                            val onSelectionChange =
                                remember(record) { { open: Boolean -> onSwipeChanged(record, selectedIdState, open) } }
                            SwipeRow(
                                isSelected,
                                onCollapse,
                                onSelectionChange,
                                reduceMotion,
                                {
                                    swipeRowContent(
                                        record,
                                        model,
                                        coroutineScope,
                                        services,
                                        deleteState,
                                        searchState,
                                    )
                                },
                                deleteAction,
                            ) {
                                // The row index and its month are passed along with the record, so
                                // the actions know the row's position within its month.
                                swipeRowActions(
                                    ri,
                                    month,
                                    record,
                                    pressedKeyState,
                                    model,
                                    editRecordState,
                                    reviewCaseState,
                                    selectedIdState,
                                    searchState,
                                    dragState,
                                    settleDragState,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
