/*
 * Sets up the app in onCreate: it reads the launch options and builds the shared services before
 * the first frame. It then creates AppModel with its coin source and review service, routes
 * permission requests through this activity's result launcher and applies the appearance. Finally
 * it sets the Compose root and passes the intent's data to WidgetBridge. The lifecycle callbacks
 * keep the AppLifecycle flags in step with start, resume, pause, stop and window focus. Methods
 * that touch the model first check that it is initialized, because it is only assigned in
 * onCreate.
 */
package com.dorbevia.liuyao

import android.content.Intent
import android.os.Bundle
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.ui.graphics.toArgb

import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.SecureCoinSource
import com.dorbevia.liuyao.sys.PermissionBroker
import com.dorbevia.liuyao.sys.ReviewService
import com.dorbevia.liuyao.sys.SystemReviewCalendar
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.ui.RootView
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.widget.WidgetBridge

// App 入口：接线 AppServices、AppModel 与 WidgetBridge.open。
class MainActivity : ComponentActivity() {

    private lateinit var model: AppModel
    /**
     * This holds only the callback of the latest request, so a new request made before a result
     * arrives replaces the earlier callback.
     */
    private var permissionCallback: ((Boolean) -> Unit)? = null

    // 系统授权对话框的结果回流点：全部授予才算成功。
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            permissionCallback?.invoke(result.isNotEmpty() && result.values.all { it })
            permissionCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPeakRefreshRate()

        val launch = BuildHooks.launchOptions(intent)
        Motion.applyAnimScale(launch.animScale) // 应用启动参数中的动画倍率

        // 先于首帧构建 services。
        val services = AppServices.get(this)
        // 启动参数给出的硬币源优先，否则用 SecureCoinSource
        model = AppModel(launch, services.prefs, services.store, services.engine,
            launch.coins ?: SecureCoinSource())
        // The review service is assigned after construction because ReviewService takes the model
        // itself.
        model.reviews = ReviewService(model, SystemReviewCalendar(applicationContext, services.prefs))

        // This replaces any launcher set by an earlier activity instance, and the done callback is
        // kept until the dialog's result comes back.
        PermissionBroker.launcher = { permissions, done ->
            permissionCallback = done
            permissionLauncher.launch(permissions)
        }

        // This reads the global animator duration scale, which falls back to 1 when the setting is
        // absent; onResume reads it again.
        model.refreshReduceMotion(systemAnimatorScale())
        model.onAppearanceChanged = { applyAppearance() }
        applyAppearance()

        setContent {
            RootView(model, services, overlay = BuildHooks.overlay(model))
        }

        WidgetBridge.open(intent?.data, model)
    }

    // 应用外观：system=跟随系统 / light / 其余按深色。
    private fun applyAppearance() {
        val systemDark = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // For example, "dark" or any unknown value gives a dark theme whatever the system night
        // mode is.
        val light = when (model.appearance) {
            "light" -> true
            "system" -> !systemDark // system：跟随系统昼夜
            else -> false
        }
        AppColor.isLight = light
        // 系统栏随昼夜反相，遮罩透明
        val bar = if (light) androidx.activity.SystemBarStyle.light(
            android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
        else androidx.activity.SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = bar, navigationBarStyle = bar)
        val bg = AppColor.ink.toArgb()
        window.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(bg))
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Only the "system" setting depends on night mode, so other appearances skip the re-apply.
        if (::model.isInitialized && model.appearance == "system") applyAppearance()
    }

    // 再次投递的 Intent 交给 WidgetBridge 处理
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the newest intent from now on.
        setIntent(intent)
        if (::model.isInitialized) WidgetBridge.open(intent.data, model)
    }

    // 生命周期信号
    override fun onStart() {
        super.onStart()
        AppLifecycle.foreground = true
        AppLifecycle.foregroundEpoch += 1 // 每次进前台递增
    }

    override fun onResume() {
        super.onResume()
        AppLifecycle.resumed = true
        // 回前台重读系统动画比例（用户可能在设置里改过）
        if (::model.isInitialized) model.refreshReduceMotion(systemAnimatorScale())
        // 回前台把时钟刻度拉到当下
        if (::model.isInitialized) model.clockNow = System.currentTimeMillis()
    }

    override fun onPause() {
        AppLifecycle.resumed = false
        super.onPause()
    }

    override fun onStop() {
        AppLifecycle.foreground = false
        super.onStop()
    }

    // 窗口焦点：通知下拉 / 多窗口 / 分屏下 Activity 仍 STARTED 但窗口可能无焦点
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        AppLifecycle.focused = hasFocus
    }

    private fun systemAnimatorScale(): Float =
        Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)

    // 把窗口切到当前分辨率下刷新率最高的 Display Mode；失败时忽略
    private fun requestPeakRefreshRate() {
        runCatching {
            // A return inside runCatching leaves the whole method, so a missing display or no
            // matching mode changes nothing, and any exception is swallowed.
            val display = display ?: return
            val cur = display.mode
            // Only modes with the current physical width and height qualify. For example, at
            // 1080x2400 with 60 Hz and 120 Hz modes, the 120 Hz mode is chosen.
            val peak = display.supportedModes
                .filter { it.physicalWidth == cur.physicalWidth && it.physicalHeight == cur.physicalHeight }
                .maxByOrNull { it.refreshRate } ?: return
            window.attributes = window.attributes.also { it.preferredDisplayModeId = peak.modeId }
        }
    }
}
