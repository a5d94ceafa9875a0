package com.dorbevia.liuyao.ui.home

import com.dorbevia.liuyao.net.HomeSuggestions

/**
 * Suspends until suggestions load; exceptions from load() reach the caller uncaught.
 */
internal class HomeInspirationLoader(
    private val suggestions: HomeSuggestions,
) {
    suspend operator fun invoke() = suggestions.load()
}
