package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.ReadingSession
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.model.openFailureChart
import com.dorbevia.liuyao.ui.common.CircleIconButton

// Click and state callbacks used by the reading screen.

internal fun onOptionChanged(state: MutableState<Boolean>, checked: Boolean) {
    state.value = checked
}

internal fun onStartClick(session: ReadingSession, model: AppModel, services: AppServices) {
    startReading(session, model, services)
}

internal fun onFailureChartClick(model: AppModel) {
    openFailureChart(model)
}

internal fun onShowDialogClick(dialogState: MutableState<Boolean>) {
    dialogState.value = true
}

// Leaves the reading screen: drops focus, goes back to the first tab and clears the route path.
internal fun onHomeClick(focusManager: FocusManager, model: AppModel) {
    // Focus is dropped first so no field on this screen keeps focus after leaving it.
    focusManager.clearFocus()
    model.selectTab(0)
    // An empty path leaves no pushed route on the stack, so the first tab shows its own root.
    model.path = emptyList()
}

/**
 * Offset is in pixels, with 0 at the top of the scroll.
 */
internal fun scrollOffset(state: ScrollState): Int = state.value

internal fun onDialogDismiss(dialogState: MutableState<Boolean>) {
    dialogState.value = false
}

// Closes the dialog and raises the follow-up flag.
internal fun onDialogConfirm(dialogState: MutableState<Boolean>, nextState: MutableState<Boolean>) {
    dialogState.value = false
    // The follow-up flag is only raised on confirm; dismissing leaves it unchanged.
    nextState.value = true
}

@Composable
internal fun ShareButton(model: AppModel) {
    CircleIconButton(
        shape = "share",
        label = "分享解读",
        testTag = "reading-share",
        onClick = { model.push(Route.share) },
    )
}
