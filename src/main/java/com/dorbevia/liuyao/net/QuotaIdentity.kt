/*
 * Gives a stable lowercase UUID client id kept in SharedPreferences. A stored value is reused only
 * if it parses as a UUID; otherwise a fresh random id is saved over it.
 */
package com.dorbevia.liuyao.net

import android.content.SharedPreferences

import java.util.Locale
import java.util.UUID

object QuotaIdentity {
    private const val KEY = "quotaClientId"

    fun value(prefs: SharedPreferences): String {
        prefs.getString(KEY, null)
            ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
            ?.let { return it.toString().lowercase(Locale.ROOT) }
        return UUID.randomUUID().toString().lowercase(Locale.ROOT).also {
            prefs.edit().putString(KEY, it).apply()
        }
    }
}
