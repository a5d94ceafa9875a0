/*
 * Renders the profile settings page: a header with a round seal and two lines of text, then three
 * setting groups whose rows read and write the shared model from LocalModel. Toggles write a
 * copied settings object through updateSettings. Choice rows either open a Panel via
 * model.showPanel, whose onChoice maps the picked label back to a stored value, or, for ambient
 * sound, set the local showAmbient flag that makes AmbientSheet visible. That sheet writes the
 * chosen ambient value to the same model and closes itself through the callback that clears
 * showAmbient. The remaining rows push Route values onto the model.
 */
package com.dorbevia.liuyao.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.Panel
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.tabBarInset
import com.dorbevia.liuyao.ui.common.GoldText
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.RadioMark
import com.dorbevia.liuyao.ui.common.SheetHost
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.tap
import kotlinx.coroutines.launch

/**
 * 问事人 profile screen — header plus the 仪式, 显示 and 更多 setting groups.
 */
@Composable
fun ProfileScreen() {
    val model = LocalModel.current
    val scope = rememberCoroutineScope()
    // The ambient sheet's visibility lives here rather than in the model, so it is set true only
    // by the 环境音 row and cleared only by AmbientSheet's onClose.
    var showAmbient by remember { mutableStateOf(false) }
    // The s snapshot feeds labels and each panel's selected value, while every update copies the c
    // passed to updateSettings rather than s.
    val s = model.settings

    PageFrame(watermark = "静", modifier = Modifier.testTag("page-profile")) {
        Column(
            // Bottom padding keeps the last rows reachable above the tab bar.
            modifier = Modifier.fillMaxSize().verticalScroll(androidx.compose.foundation.rememberScrollState())
                .padding(start = 24.dp, top = 70.dp, end = 24.dp, bottom = tabBarInset() + 16.dp)
                .testTag("profile-scroll"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(bottom = 30.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Light appearance gets a flat inkOrb fill, while other appearances get a radial
                // gradient from inkOrb to inkHole. Screen readers hear the simplified 问 while the
                // traditional 問 is drawn.
                Box(
                    modifier = Modifier.size(64.dp)
                        .border(1.dp, AppColor.edge(0.6f), CircleShape)
                        .then(
                            if (AppColor.isLight) Modifier.background(AppColor.inkOrb, CircleShape)
                            else Modifier.background(
                                Brush.radialGradient(listOf(AppColor.inkOrb, AppColor.inkHole)),
                                CircleShape
                            )
                        )
                        .semantics { contentDescription = "问" },
                    contentAlignment = Alignment.Center,
                ) { GoldText("問", 32f, Face.HexName, 0f) }
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Sizes and tracking scale through AppTheme.fs.
                    GlyphText("问事人", Face.uiTitle, AppTheme.fs(22f), AppColor.moon,
                        letterSpacing = AppTheme.fs(AppDecor.track(2f)))
                    GlyphText("心有所问，静有所思", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3,
                        letterSpacing = AppTheme.fs(AppDecor.track(2f)))
                }
            }

            SettingGroup("仪式") {
                SettingToggle("音效", s.soundOn, "铜钱 · 磬 · 毛笔 · 跟随系统静音") { v -> model.updateSettings { c -> c.copy(soundOn = v) } }
                SettingToggle("触感", s.hapticsOn, "蓄力 · 落钱 · 落印") { v -> model.updateSettings { c -> c.copy(hapticsOn = v) } }
                // The subtitle names 摇一摇 only while shakeToCast is on.
                SettingAction("摇卦方式", if (s.shakeToCast) "轻点 / 长按 / 摇一摇" else "轻点 / 长按") {
                    // The stored Boolean is true only when the picked label equals "开启摇一摇"
                    // exactly. If the choices list, selected and onChoice stop using identical
                    // strings, every pick would store false.
                    model.showPanel(
                        Panel(
                            title = "摇卦方式",
                            message = "轻点即掷，长按可蓄力。摇一摇可按需开启。",
                            choices = listOf("仅轻点 / 长按", "开启摇一摇"),
                            selected = if (s.shakeToCast) "开启摇一摇" else "仅轻点 / 长按",
                            onChoice = { v -> model.updateSettings { c -> c.copy(shakeToCast = v == "开启摇一摇") } },
                        )
                    )
                }
                // Any ambient value other than "off" is shown with the guzheng label.
                SettingAction("环境音", if (s.ambient == "off") "关" else "古筝 · 静心") { showAmbient = true }
            }

            SettingGroup("显示", Modifier.padding(top = 22.dp)) {
                SettingAction("外观", appearanceLabel(model.appearance)) {
                    // values and labels are parallel lists, and onChoice maps a label back by its
                    // index. For example, "跟随系统" has index 2, which gives "system". When indexOf
                    // returns -1, getOrNull yields null and no update is made.
                    val values = listOf("dark", "light", "system")
                    val labels = values.map(::appearanceLabel)
                    model.showPanel(
                        Panel(
                            title = "外观",
                            message = "墨夜宜夜里静心，柿色宜白日轻快。绢本卡在两种外观里一样。",
                            choices = labels,
                            selected = appearanceLabel(model.appearance),
                            onChoice = { label ->
                                values.getOrNull(labels.indexOf(label))?.let { model.updateAppearance(it) }
                            },
                        )
                    )
                }
                SettingToggle("农历时辰", s.lunarTime) { v -> model.updateSettings { c -> c.copy(lunarTime = v) } }
                // The stored flag is updated first. The calendar work then runs in a coroutine on
                // the composition's scope, which is cancelled if this screen leaves composition.
                // The value returned by ProfileCalendarToggle(model, v) is itself invoked inside
                // that coroutine.
                SettingToggle("复盘提醒", s.reminderOn, "系统日历 · 自选日期 20:00") { v ->
                    model.updateSettings { c -> c.copy(reminderOn = v) }
                    scope.launch { ProfileCalendarToggle(model, v)() }
                }
                SettingToggle("繁体卦名", s.tradNames, "", true) { v -> model.updateSettings { c -> c.copy(tradNames = v) } }
            }

            SettingGroup("更多", Modifier.padding(top = 22.dp)) {
                // Each row in this group only pushes a route and changes no settings.
                SettingAction("桌面组件") { model.push(Route.widgets) }
                SettingAction("隐私声明") { model.push(Route.privacy) }
                SettingAction("关于柿柿如意", "1.1.0") { model.push(Route.about) }
            }
        }
    }

    // The sheet sits outside PageFrame, so it is not part of the scrolling column. It is always
    // composed, and visible alone decides whether SheetHost shows it.
    AmbientSheet(visible = showAmbient) { showAmbient = false }
}

/**
 * Any kind not matched, "dark" included, falls through to the dark label, so an unexpected stored
 * value still yields a label and shows as dark in the panel.
 */
private fun appearanceLabel(kind: String): String = when(kind) {
    "light" -> "柿色 · 浅色"
    "system" -> "跟随系统"
    else -> "墨夜 · 深色"
}

/** 环境音 — two-option radio sheet. */
@Composable
private fun AmbientSheet(visible: Boolean, onClose: () -> Unit) {
    val model = LocalModel.current
    SheetHost(visible, onClose, tag = "ambient-panel") {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GlyphText(
                    text = "环境音", face = Face.uiTitle, size = AppTheme.fs(19f),
                    color = AppColor.moon, modifier = Modifier.testTag("ambient-title"),
                    letterSpacing = AppTheme.fs(AppDecor.track(2f))
                )
                GlyphText(
                    text = "古筝轻吟，留片刻安静", face = Face.BodyStrong, size = AppTheme.fs(12f),
                    color = AppColor.moon3, modifier = Modifier.testTag("ambient-description")
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each pair links a stored ambient value to its label. chosen compares against
                // model.settings at composition time, so the highlighted row follows the model.
                listOf("off" to "关", "guzheng" to "古筝 · 静心").forEach { (value, label) ->
                    val chosen = model.settings.ambient == value
                    // Background alpha, border alpha, icon colour, text face and colour all switch
                    // on chosen, so the selected row stands out with stronger fill and edge.
                    Row(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 66.dp)
                            .background(if (chosen) AppColor.panel(0.14f) else AppColor.panel(0.04f), RoundedCornerShape(16.dp))
                            .border(1.dp, AppColor.edge(if (chosen) 0.7f else 0.22f), RoundedCornerShape(16.dp))
                            .tap(label = if (chosen) "$label，已选中" else label) {
                                // The value is written before the sheet closes. Tapping the row
                                // that is already selected writes the same value again and still
                                // closes.
                                model.updateSettings { c -> c.copy(ambient = value) }; onClose()
                            }
                            .padding(16.dp)
                            .testTag("ambient-$value"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The icon name is "guzheng" only for that value. Every other value, here
                        // just "off", draws "muted".
                        StrokeIcon(
                            if (value == "guzheng") "guzheng" else "muted", 24.dp,
                            if (chosen) AppColor.chosenMark else AppColor.glyph, 1.35f
                        )
                        GlyphText(
                            label, Face.chosen(chosen), AppTheme.fs(15f),
                            if (chosen) AppColor.chosenText else AppColor.moon2,
                            modifier = Modifier.weight(1f), letterSpacing = AppTheme.fs(AppDecor.track(2f))
                        )
                        RadioMark(chosen)
                    }
                }
            }
            // The visible credit is split across three lines. The semantics block gives screen
            // readers a single spoken sentence carrying the same details instead.
            GlyphText(
                "音乐：Chinese Restaurant Background 3\nMira Holt · music.example · CC BY 4.0\n已作音量与首尾淡化处理",
                Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3,
                lineHeight = AppTheme.fs(18f),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)
                    .semantics {
                        contentDescription =
                            "音乐 Chinese Restaurant Background 3，作者 Mira Holt，来源 music.example，CC BY 4.0 授权，已作音量与首尾淡化处理"
                    }
                    .testTag("ambient-credit")
            )
            // The footer tells the user that ambient playback follows the sound toggle and system
            // mute.
            GlyphText(
                "跟随音效开关与系统静音",
                Face.BodyStrong,
                AppTheme.fs(12f),
                AppColor.moon3,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().testTag("ambient-footer"),
            )
        }
    }
}
