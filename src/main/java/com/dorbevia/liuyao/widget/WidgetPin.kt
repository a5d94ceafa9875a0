/*
 * Offers a callback that asks the launcher to pin a LetterWidget, or null when the launcher does
 * not support pinning.
 */
package com.dorbevia.liuyao.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

object WidgetPin {
    fun action(context: Context): (() -> Unit)? {
        val manager = AppWidgetManager.getInstance(context)
        // 桌面不支持固定组件时不提供动作。
        if (!manager.isRequestPinAppWidgetSupported) return null
        return {
            // No extras and no success callback are passed.
            manager.requestPinAppWidget(ComponentName(context, LetterWidget::class.java), null, null)
        }
    }
}
