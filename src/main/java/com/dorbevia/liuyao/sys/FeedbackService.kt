/*
 * Owns one SoundService and one HapticService and pushes settings and foreground state to both
 * through configure. Going to the background also stops all sound and cancels any pending haptic
 * tasks.
 */
package com.dorbevia.liuyao.sys

import android.content.Context

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.model.AppSettings

/** Service aggregate for Harmony's independently toggled sound/haptic layers. */
class FeedbackService(context: Context, engine: HarmonyEngine) {
    val sound = SoundService.create(context, engine)
    val haptic = HapticService.create(context, engine)
    private var settings = AppSettings()
    private var foreground = false

    fun configure(settings: AppSettings, foreground: Boolean) {
        this.settings = settings
        this.foreground = foreground
        sound.configure(settings.soundOn, settings.ambient, foreground)
        haptic.configure(settings.hapticsOn, foreground)
        if (!foreground) {
            sound.stopAll()
            haptic.cancelPending()
        }
    }
}
