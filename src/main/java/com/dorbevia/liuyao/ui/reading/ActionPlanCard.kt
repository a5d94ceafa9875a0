/*
 * Shows and edits one cast's action plan as a card that switches between a read-only view and an
 * inline editor. The saved plan, load state, busy flags and error come from an ActionPlanEditor
 * created once per composition. The editing flag and draft text live on the shared model, so this
 * card reads and writes them in place. The editor is told when the card appears and disappears for
 * a cast and session. It reloads whenever any record's plan changes or the app returns to the
 * foreground. Edit, cancel and save taps go through the editor, never straight to the records.
 */
package com.dorbevia.liuyao.ui.reading

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.sourcePrefix
import com.dorbevia.liuyao.model.sourceTrimmed
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppMotion
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.theme.appTextStyle
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.fieldLabel
import com.dorbevia.liuyao.ui.common.placeholderSemantics
import com.dorbevia.liuyao.ui.common.tap

import kotlin.math.max

/**
 * When suggestion is empty, as it is by default, the button that copies the suggestion into the
 * draft is never shown.
 */
@Composable
fun ActionPlanCard(
    castId: String,
    suggestion: String = "",
) {
    val model = LocalModel.current
    val scope = rememberCoroutineScope()
    // remember keeps one editor across recompositions. It is built with this composition's
    // coroutine scope, so work launched on that scope is cancelled when the card leaves
    // composition.
    val coordinator = remember { ActionPlanEditor(scope) }
    val focusManager = LocalFocusManager.current
    val textScale = AppTheme.fontScale()
    val sessionIdentity = model.sessionIdentity
    // Keyed on castId and sessionIdentity: a change to either runs onDispose first, calling
    // disappear, and then appear again for the new cast or session.
    DisposableEffect(castId, sessionIdentity) {
        coordinator.appear(model, castId)
        onDispose { coordinator.disappear() }
    }
    // The key flattens every record into "id:actionPlan". Adding or removing a record, or editing
    // any plan, yields a different list and restarts the load effect. For example, "r1:" becoming
    // "r1:walk" restarts it.
    val recordsKey = model.records.map { "${it.id}:${it.actionPlan}" }
    // A change in this epoch also restarts the load below, so the plan is read again after the app
    // comes back to the foreground.
    val foregroundRestoreEpoch = AppLifecycle.foregroundEpoch
    LaunchedEffect(recordsKey, foregroundRestoreEpoch) {
        coordinator.load(model)
    }

    // A duration of 0 makes the size change instant when reduceMotion is on; otherwise the height
    // change between view and editor animates over Motion.ms(280).
    Column(Modifier.fillMaxWidth().animateContentSize(
        animationSpec = tween(if (model.reduceMotion) 0 else Motion.ms(280), easing = AppMotion.inkCurve)
    ).testTag("action-plan-card")) {
        Row(Modifier.padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlyphText(
                if (coordinator.plan.isEmpty()) "把建议变成自己的下一步" else "你记下的一步",
                Face.BodyStrong,
                AppTheme.fs(14f),
                AppColor.moon,
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .padding(top = 12.dp)
                    .testTag("action-plan-heading"),
            )
            // Edit stays disabled until the first load finishes, while the editor is busy, and
            // while an edit is already open.
            val editEnabled = coordinator.loaded && !coordinator.busy && !model.actionEditing
            Box(
                Modifier.heightIn(min = 44.dp).alpha(if (model.actionEditing) 0f else 1f).tap(editEnabled, label = "编辑这一步") {
                    coordinator.edit(model, suggestion)
                }.testTag("action-plan-edit"),
                contentAlignment = Alignment.Center,
            ) {
                GlyphText(
                    if (coordinator.plan.isEmpty()) "编辑并记下" else "编辑",
                    Face.BodyStrong,
                    AppTheme.fs(12f),
                    AppColor.accentText,
                )
            }
        }

        // model.actionEditing alone picks the branch, so whichever caller sets it on the model
        // decides whether the text or the editor is shown.
        if (!model.actionEditing) {
            val hasPlan = coordinator.plan.isNotEmpty()
            GlyphText(
                if (!coordinator.loaded) "正在读取这一步…" else if (hasPlan) coordinator.plan else "由你决定做什么；记录后，复盘时可以回来对照。",
                Face.Body,
                AppTheme.fs(if (hasPlan) 14f else 12f),
                if (hasPlan) AppColor.moon2 else AppColor.moon3,
                Modifier.fillMaxWidth().testTag("action-plan-text"),
                lineHeight = AppTheme.fs(25f),
            )
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(112.dp * max(1f, textScale))
                        .clip(RoundedCornerShape(20.dp))
                        .background(AppColor.ink)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Box stacks its children, so the placeholder sits under the transparent text
                    // field and appears only while the draft is empty.
                    if (model.actionDraft.isEmpty()) {
                        GlyphText(
                            "写下自己准备采取的一步，之后回来对照",
                            Face.Body,
                            AppTheme.fs(14f),
                            AppColor.moon3,
                            Modifier.placeholderSemantics(),
                        )
                    }
                    BasicTextField(
                        value = model.actionDraft,
                        onValueChange = { if (!coordinator.busy) model.actionDraft = it.sourcePrefix(180) },
                        modifier = Modifier
                            .fillMaxSize()
                            .fieldLabel("写下自己准备采取的一步，之后回来对照")
                            .testTag("action-plan-input"),
                        enabled = !coordinator.busy,
                        textStyle = appTextStyle(Face.Body, AppTheme.fs(14f), AppColor.moon, lineHeight = AppTheme.fs(22f)),
                        cursorBrush = SolidColor(AppColor.accent),
                    )
                }
                // The shortcut appears only for an empty draft with a non-empty suggestion; it
                // goes away as soon as text exists.
                if (model.actionDraft.isEmpty() && suggestion.isNotEmpty()) {
                    Box(
                        Modifier.heightIn(min = 44.dp).tap(!coordinator.busy, label = "用解读中的建议作草稿") {
                            // The suggestion goes through the same sourcePrefix(180) as typed
                            // input, so both paths give the draft the same limit.
                            model.actionDraft = suggestion.sourcePrefix(180)
                        }.testTag("action-plan-suggestion"),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        GlyphText(
                            "用解读中的建议作草稿",
                            Face.BodyStrong,
                            AppTheme.fs(12f),
                            AppColor.accentText,
                        )
                    }
                }
                GlyphText(
                    "保存后，追问会参考这一步；复盘时也可以回来对照。",
                    Face.BodyStrong,
                    AppTheme.fs(12f),
                    AppColor.moon3,
                    lineHeight = AppTheme.fs(22f),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val actionEnabled = !coordinator.busy && model.actionEditing
                    Box(
                        Modifier.heightIn(min = 44.dp).tap(actionEnabled, label = "取消") {
                            // Focus is cleared before cancel runs, so the field loses focus while
                            // the editor resets the editing state.
                            focusManager.clearFocus()
                            coordinator.cancel(model)
                        }.testTag("action-plan-cancel"),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphText("取消", Face.BodyStrong, AppTheme.fs(14f), AppColor.moon3)
                    }
                    Spacer(Modifier.weight(1f))
                    Box(
                        Modifier.heightIn(min = 44.dp).tap(actionEnabled, label = "保存") {
                            // Clearing focus is passed to save as a callback, so save decides when
                            // focus is dropped rather than doing it on every tap.
                            coordinator.save(model) { focusManager.clearFocus() }
                        }.testTag("action-plan-save"),
                        contentAlignment = Alignment.Center,
                    ) {
                        GlyphText(
                            if (coordinator.busyVisible) "保存中…" else if (model.actionDraft.sourceTrimmed.isEmpty()) "清除记录" else "保存这一步",
                            Face.BodyStrong,
                            AppTheme.fs(14f),
                            AppColor.accentText,
                        )
                    }
                }
            }
        }
        // The error sits outside both branches, so it shows in view and edit mode alike whenever
        // the editor's error is non-empty.
        if (coordinator.error.isNotEmpty()) {
            GlyphText(coordinator.error, Face.BodyStrong, AppTheme.fs(12f), AppColor.gold, Modifier.padding(top = 12.dp).testTag("action-plan-error"))
        }
    }
}
