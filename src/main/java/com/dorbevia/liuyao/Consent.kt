/*
 * Stores the accepted privacy consent version in preferences and mirrors it in Compose state, so
 * readers recompose when accept is called. Any version below CURRENT counts as not granted,
 * including the default 0 when nothing is stored.
 */
package com.dorbevia.liuyao

import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

// 隐私同意版本（SharedPreferences 持久化）。
class Consent(private val prefs: SharedPreferences) {
    // 用户已同意的版本；低于 CURRENT 时视为未同意，需重新同意。
    companion object {
        const val CURRENT = 2
        private const val KEY = "privacyConsentVersion"
    }

    var acceptedVersion by mutableIntStateOf(prefs.getInt(KEY, 0))
        private set

    val granted: Boolean get() = acceptedVersion >= CURRENT

    fun accept() {
        prefs.edit().putInt(KEY, CURRENT).apply()
        acceptedVersion = CURRENT
    }
}
