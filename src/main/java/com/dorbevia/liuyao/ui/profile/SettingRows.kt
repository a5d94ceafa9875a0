/*
 * Builds the rows of a settings screen: a section title with a fading rule, a group that wraps
 * rows in one rounded, bordered panel, a switch row and a tappable action row. SettingGroup puts
 * SectionTitle above a Column that receives the caller's rows. Each row draws a bottom rule unless
 * `last` is true, so the caller flags the final row to avoid a rule sitting against the panel's
 * border. Both row kinds keep a 52dp minimum height and carry the test tag "setting-" plus their
 * label. Rows hold no state: the switch shows the `value` it is given and only reports the
 * requested flip through `onChange`, so the caller must store it and pass it back.
 */
package com.dorbevia.liuyao.ui.profile

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.AppToggle
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.ActionGlyph
import com.dorbevia.liuyao.ui.common.bottomRule
import com.dorbevia.liuyao.ui.common.tap

// 分组标题：标签 + 渐隐细线
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphText(text, Face.uiTitle, AppTheme.fs(13f), AppColor.labelText, letterSpacing = AppTheme.fs(AppDecor.track(3f)))
        // Takes all width left after the label via weight(1f) and fades the edge colour to
        // transparent from left to right, so the rule trails off toward the row's end.
        Box(
            Modifier
                .weight(1f)
                .height(1.dp)
                .background(Brush.horizontalGradient(listOf(AppColor.edge(0.35f), Color.Transparent))),
        )
    }
}

// 分组：标题 + 一张纸片容器（行间细线分隔）
@Composable
fun SettingGroup(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SectionTitle(title)
        // Clipping comes before the background so the fill follows the 14dp corners, and the
        // border is drawn with the same shape so its outline matches the fill.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(AppColor.panel(0.04f))
                .border(1.dp, AppColor.edge(0.18f), RoundedCornerShape(14.dp)),
            content = content,
        )
    }
}

// 一行开关：标签 + 说明；真实 52dp 行高提供触控命中区，拨钮本体在命中区内居中。
@Composable
fun SettingToggle(
    label: String,
    value: Boolean,
    detail: String = "",
    last: Boolean = false,
    onChange: (Boolean) -> Unit,
) {
    // Above normal font scale, label and detail stack vertically instead of sharing one line,
    // leaving room for larger text.
    val largeText = AppTheme.fontScale() > 1f
    // Off, the knob sits 2dp from the track's left edge. On, it sits at track width minus 22dp,
    // which is the 20dp knob plus a 2dp gap on the right. For a 44dp track that is a move from
    // x=2dp to x=22dp, animated over 180ms whenever `value` changes.
    val knob by animateDpAsState(
        if (value) AppToggle.width - 22.dp else 2.dp,
        Motion.tween(180, AppMotion.inkCurve),
        label = "toggle",
    )
    // Padding comes after tap so the whole padded row is the hit area. clearAndSetSemantics drops
    // the children's text semantics, so accessibility services see one switch node with the label,
    // an on/off state text and a click action.
    val rowModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
        .then(if (!last) Modifier.bottomRule(0.1f) else Modifier)
        .testTag("setting-$label")
        .clearAndSetSemantics {
            contentDescription = label
            role = Role.Switch
            stateDescription = if (value) "开启" else "关闭"
            // The accessibility click flips the value the same way the tap handler does, and
            // returning true reports the action as handled.
            onClick {
                onChange(!value)
                true
            }
        }
        .tap(label = label) { onChange(!value) }
        .padding(horizontal = 16.dp, vertical = 8.dp)
    Row(
        rowModifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (largeText) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                GlyphText(label, Face.Body, AppTheme.fs(15f),
                    AppColor.moon, letterSpacing = AppTheme.fs(1f))
                if (detail.isNotEmpty()) {
                    GlyphText(detail, Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
                }
            }
        } else {
            GlyphText(label, Face.Body, AppTheme.fs(15f),
                AppColor.moon, letterSpacing = AppTheme.fs(1f))
            // With no detail, the spacer pushes the switch to the right edge. Otherwise the detail
            // itself takes the spare width, right-aligned and capped at two lines.
            if (detail.isEmpty()) {
                Spacer(Modifier.weight(1f))
            } else {
                GlyphText(detail, Face.BodyStrong, AppTheme.fs(11f),
                    AppColor.moon3, modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End, maxLines = 2)
            }
        }
        // Gives the switch a touch box of at least 44×36dp, with the visual track centred inside
        // it.
        Box(Modifier.widthIn(min = 44.dp).heightIn(min = 36.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .size(AppToggle.width, AppToggle.height)
                    .clip(CircleShape)
                    .background(
                        if (value) AppColor.switchOn
                        else if (AppColor.isLight) AppColor.line
                        else AppToggle.offTrack
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The knob is positioned from the track's top-left corner, using the animated x
                // offset and a fixed 2dp y offset.
                Box(
                    Modifier
                        .offset(x = knob, y = 2.dp)
                        .size(20.dp)
                        .background(AppColor.onGold, CircleShape),
                )
            }
        }
    }
}

/**
 * Navigation-style row that runs `onClick` on tap and shows `detail` as a one-line value before a
 * "next" glyph. Unlike SettingToggle, it keeps its children's semantics rather than replacing
 * them.
 */
@Composable
fun SettingAction(
    label: String,
    detail: String = "",
    last: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .then(if (!last) Modifier.bottomRule(0.1f) else Modifier)
            .tap(label = label, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("setting-$label"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GlyphText(label, Face.Body, AppTheme.fs(15f),
            AppColor.moon, letterSpacing = AppTheme.fs(1f))
        // The weighted spacer pushes the detail and glyph to the right end. Its 2dp minimum keeps
        // it from collapsing to zero width when the label and detail are long.
        Spacer(Modifier.weight(1f).widthIn(min = 2.dp))
        GlyphText(detail, Face.BodyStrong, AppTheme.fs(13f),
            AppColor.moon2, maxLines = 1)
        // The arrow glyph is always drawn, even when `detail` is empty.
        ActionGlyph("next", size = 12.dp, color = AppColor.moon3)
    }
}
