package com.dorbevia.liuyao.ui.reading

import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.ReadingSession

/**
 * Callback that runs the reading screen's start step for the given session.
 */
fun startAction(session: ReadingSession, model: AppModel, services: AppServices): () -> Unit =
    { readingScreenStart(session, model, services) }
