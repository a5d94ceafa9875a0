package com.dorbevia.liuyao.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.core.content.ContextCompat
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.ui.common.AppDialogHost
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalButtonReduceMotion
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.LocalSheetOverlay
import com.dorbevia.liuyao.ui.common.SheetOverlayHost
import com.dorbevia.liuyao.ui.reading.ReadingCollapseOverlay
import com.dorbevia.liuyao.widget.WidgetBridge
import kotlinx.coroutines.delay

/** The app's root: provides the shared locals, hosts the routed content, dialogs, sheets and the
 *  consent gate, and runs the app-wide effects (haptics, widget, clock, quota). */
@Composable
fun RootView(model: AppModel, services: AppServices, overlay: @Composable (() -> Unit)? = null) {
    // Remembered so open sheets survive recomposition.
    val sheets = remember { SheetOverlayHost() }
    CompositionLocalProvider(
        LocalSheetOverlay provides sheets,
        LocalModel provides model,
        LocalButtonReduceMotion provides model.reduceMotion,
        LocalServices provides services,
        LocalTextSelectionColors provides
            TextSelectionColors(handleColor = AppColor.accent, backgroundColor = AppColor.selection()),
    ) {
        // A full-size surface painted in the ink colour.
        Box(
            Modifier
                .fillMaxSize()
                .drawBehind { drawRect(AppColor.ink) }
                // Test tags surface as resource-ids for UI automation.
                .semantics { testTagsAsResourceId = true },
        ) {
            // Until consent is granted, the content under the gate is cleared from the
            // accessibility tree.
            Box(
                Modifier
                    .fillMaxSize()
                    .then(
                        if (services.consent.granted) Modifier
                        else Modifier.clearAndSetSemantics {},
                    ),
            ) {
                // The page lambda renders each route's layer.
                RouteHost(model, page = {
                    AppPage(route = it)
                }, root = { TabShell(model) })
                ReadingCollapseOverlay()
                AppDialogHost(model)
                // Keying by the sheet keeps each sheet's state with it when others are added or
                // removed.
                sheets.sheets.forEach { key(it) { it() } }
            }
            // Consent gate over the content.
            ConsentGate(services.consent)
            // Optional host-supplied layer on top of everything else.
            overlay?.invoke()
        }
        // IME show/hide haptic, driven by the keyboard insets.
        val keyboardShown = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        // Keyed on a Boolean, so the haptic fires once per show or hide, not on every inset step
        // of the keyboard animation.
        LaunchedEffect(keyboardShown) { services.feedback.haptic.keyboard(keyboardShown) }
        // Re-configure feedback whenever the settings or the foreground state change.
        LaunchedEffect(model.settings, AppLifecycle.foreground) {
            services.feedback.configure(model.settings, AppLifecycle.foreground)
        }
        // The home-screen widget is re-published on any records/settings change.
        val context = LocalContext.current
        LaunchedEffect(Unit) {
            // Reading every record through toList() makes element changes tracked. snapshotFlow
            // emits only when the pair differs from the last one, so an unchanged pair does not
            // publish again.
            snapshotFlow { model.records.toList() to model.settings }
                .collect { WidgetBridge.publish(context, model) }
        }
        // While in the foreground, tick the clock up to the next publication, at most once a minute.
        LaunchedEffect(AppLifecycle.foreground) {
            // The effect restarts whenever the foreground value changes, and this check ends the
            // loop once the app leaves the foreground.
            while (AppLifecycle.foreground) {
                model.clockNow = System.currentTimeMillis()
                // The wait is clamped to 100 ms–60 s. If the next publication is 30 s away, the
                // loop sleeps 30 s. If it is 2 h away, it sleeps 60 s. If it is now or past, it
                // sleeps 100 ms, so the loop never spins without a delay.
                val wait = (DailyLetter.nextPublication(model.clockNow) - model.clockNow)
                    .coerceIn(100L, 60_000L)
                delay(wait)
            }
        }
        // System time or time-zone changes refresh the clock and the widget.
        DisposableEffect(Unit) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context?, i: Intent?) {
                    // Runs on the main thread, the default for a receiver registered without a
                    // handler.
                    model.clockNow = System.currentTimeMillis()
                    WidgetBridge.refresh(context)
                }
            }
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_TIME_CHANGED)
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
            // These time broadcasts come from the system, so a receiver that is not exported still
            // gets them.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            // Unregisters on the same context it was registered with, once the root leaves
            // composition.
            onDispose { context.unregisterReceiver(receiver) }
        }
        // Each return to the foreground, and each consent change, refreshes the clock and the quota.
        LaunchedEffect(AppLifecycle.foregroundEpoch, services.consent.granted) {
            // This also runs on first composition.
            model.clockNow = System.currentTimeMillis()
            services.refreshQuota()
        }
    }
}
