package com.dorbevia.liuyao.ui.reading

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.ReadingSession
import com.dorbevia.liuyao.model.RevealCitationSelection
import com.dorbevia.liuyao.model.Route

// Helpers for the reading screen: flag state accessors and factories, the card-opening
// and card-returning actions, and the start of a session.
private fun newCardFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun newSecondFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun openCard(
    openCardReady: Boolean,
    model: AppModel,
    silk: SilkAnchor,
    reduceMotion: Boolean
) {
    if (!openCardReady) return
    // Reset before moving, so the reveal never opens with an earlier citation selected.
    model.revealCitation = RevealCitationSelection()
    ReadingCollapse.move(silk, reduceMotion) { model.push(Route.reveal) }
}

private fun backToCard(
    model: AppModel,
    silk: SilkAnchor,
    screenHeight: Float,
    reduceMotion: Boolean
) {
    // getOrNull yields null when the path holds fewer than two routes, so short paths take the
    // plain pop branch.
    if (model.path.getOrNull(model.path.lastIndex - 1) == Route.reveal) {
        model.revealCitation = RevealCitationSelection()
        // Reduced motion applies only when the paper's bottom lies below the screen; otherwise the
        // collapse still animates.
        val returning = silk.paper.bounds.bottom > screenHeight
        ReadingCollapse.move(silk, reduceMotion && returning, true) { model.pop() }
    } else if (!ReadingCollapse.active) {
        model.pop()
    }
}

private fun start(session: ReadingSession, model: AppModel, services: AppServices) {
    session.start(model, model.currentId, services.readingClient)
}

private fun readReading(state: MutableState<Boolean>): Boolean = state.value

private fun writeReading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
