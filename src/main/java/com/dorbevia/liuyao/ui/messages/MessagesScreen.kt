/*
 * Renders the messages page with three parts: a count of review reminders that are due, one
 * tappable card for each due record, and a card that opens the daily hexagram letter. refresh
 * reads records from model.store into local state. It runs on entry and again whenever
 * model.clockNow or the size of model.records changes. MessageCenter.due then narrows those
 * records to the ones shown. A failed read or open sets a local error string, which shows a retry
 * button in place of throwing. The column captures a glass backdrop layer that FixedTopBar is
 * given, together with the scroll offset.
 */
package com.dorbevia.liuyao.ui.messages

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.DailyLetter
import com.dorbevia.liuyao.model.MessageCenter
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.ActionGlyph
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.StrokeIcon
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import com.dorbevia.liuyao.ui.common.tap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun MessagesScreen() {
  val model: AppModel = LocalModel.current
  // Local snapshot of the stored records, which starts empty, so zero due items show until the
  // launched refresh has run.
  var records by remember { mutableStateOf(emptyList<CastRecord>()) }
  var error by remember { mutableStateOf("") }
  // Replaces the snapshot and clears any earlier error. If the read fails, the old snapshot is
  // kept and only the message changes, so reminders listed before stay visible under the error.
  fun refresh() {
    try {
      records = model.store.read()
      error = ""
    } catch (e: Exception) {
      error = "提醒读取失败，请重试。"
    }
  }
  fun open(id: String) {
    try {
      // When MessageCenter.open returns false, the list is reread from the store. A true result
      // leaves the snapshot as it is, and an exception shows an error without rereading.
      if (!MessageCenter.open(id, model, now = model.clockNow)) refresh()
    } catch (e: Exception) {
      error = "这条提醒暂时无法打开，请重试。"
    }
  }
  // The keys are the clock and the record count, so an edit that leaves the count unchanged does
  // not trigger a reread here.
  LaunchedEffect(model.clockNow, model.records.size) { refresh() }
  // Recomputed from the current snapshot and clock on every recomposition, not remembered.
  val due = MessageCenter.due(records, model.clockNow)
  // The letter is rebuilt only when the clock or the traditional-names setting changes.
  val letter = remember(model.clockNow, model.settings.tradNames) {
    DailyLetter(model.engine, model.settings.tradNames, model.clockNow)
  }
  // Created again on each recomposition. The pattern prints the month and day without zero
  // padding.
  val dateFormat = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)
  val scroll = rememberScrollState()
  val layer = rememberGlassBackdrop()
  // 正文从固定顶栏下方开始
  val topExtra = fixedTopBarHeight() + AppSpace.s24
  PageFrame("信", Modifier.testTag("page-messages")) {
    Column(
      Modifier.fillMaxSize()
        .captureBackdrop(layer)
        .verticalScroll(scroll)
        .padding(start = 24.dp, top = topExtra, end = 24.dp, bottom = 32.dp)
        .testTag("messages-scroll"),
      verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
      // Counts only the due items, not every stored record.
      GlyphText("待复盘 · ${due.size}", Face.uiTitle, AppTheme.fs(14f), AppColor.moon2,
        Modifier.testTag("messages-count"))
      if (error.isNotEmpty()) {
        GlyphText(error, Face.Body, AppTheme.fs(15f), AppColor.moon2,
          Modifier.testTag("messages-error"))
        GoldButton("重新读取", testTag = "messages-retry", reduceMotion = model.reduceMotion) { refresh() }
      }
      // An error hides the empty state. The else branch then lists whatever due items remain from
      // the last good read, which may be none.
      if (due.isEmpty() && error.isEmpty()) {
        Column(
          Modifier.fillMaxWidth().padding(vertical = 32.dp).testTag("messages-empty"),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
          StrokeIcon("letter", 44.dp, color = AppColor.moon3)
          GlyphText("暂时没有待复盘提醒", Face.uiTitle, AppTheme.fs(15f), AppColor.moon)
          GlyphText("你设置的复盘日期到了，会在这里提醒你回看。", Face.Body, AppTheme.fs(13f),
            AppColor.moon3, textAlign = TextAlign.Center, lineHeight = AppTheme.fs(24.7f))
        }
      } else due.forEach { record ->
        val question = record.questionText.ifEmpty { "心中默念的一事" }
        val dateText = dateFormat.format(Date(record.remindAt ?: 0L))
        Row(
          Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(AppColor.panel(0.04f))
            .border(1.dp, AppColor.edge(0.28f), RoundedCornerShape(14.dp))
            .tap(label = "待复盘") { open(record.id) }
            .semantics {
              // Joins the question, the record name and the due date, so screen readers get the
              // card's content as one phrase.
              contentDescription = "待复盘：$question，${record.name(model.settings.tradNames)}，" +
                  "${dateText}到期"
            }
            .padding(16.dp)
            .testTag("messages-receipt-${record.id}"),
          horizontalArrangement = Arrangement.spacedBy(12.dp),
          verticalAlignment = Alignment.Top
        ) {
          StrokeIcon("calendar", 20.dp)
          Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            GlyphText("回看这件事，最近怎么样了？", Face.uiTitle, AppTheme.fs(15f), AppColor.moon,
              lineHeight = AppTheme.fs(28.5f))
            // The card cuts long questions to two lines, while the accessibility label above still
            // carries the full text.
            GlyphText(question, Face.Body, AppTheme.fs(13f), AppColor.moon2,
              lineHeight = AppTheme.fs(24.7f), maxLines = 2)
            GlyphText("${record.name(model.settings.tradNames)} · ${dateText}到期", Face.BodyStrong,
              AppTheme.fs(12f), AppColor.moon3, lineHeight = AppTheme.fs(20.4f))
          }
          ActionGlyph("next", 14.dp, AppColor.moon3)
        }
      }
      GlyphText("每日读卦", Face.uiTitle, AppTheme.fs(14f), AppColor.moon2,
        Modifier.padding(top = 16.dp))
      Row(
        Modifier.fillMaxWidth()
          .clip(RoundedCornerShape(14.dp))
          .background(AppColor.panel(0f))
          .border(1.dp, AppColor.edge(0.28f), RoundedCornerShape(14.dp))
          .tap(label = "今日一封") { model.push(Route.letter) }
          .padding(16.dp)
          .testTag("messages-letter"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
          GlyphText("今日一封 · ${letter.name}", Face.uiTitle, AppTheme.fs(15f), AppColor.moon)
          GlyphText("${letter.lunarDate} · 读一卦，留片刻安静", Face.BodyStrong, AppTheme.fs(12f),
            AppColor.moon3, lineHeight = AppTheme.fs(20.4f))
        }
        ActionGlyph("next", 14.dp, AppColor.moon3)
      }
      // Trailing element at least 1dp tall that still takes part in the column's 16dp spacing.
      Box(Modifier.heightIn(min = 1.dp))
    }
    // Gets the scroll offset as a lambda, so scroll.value is read only when the bar asks for it.
    // It uses the same backdrop layer the column captures, and its back action calls model.pop.
    FixedTopBar("消息", { model.pop() }, "page-back", backdrop = layer, scrollOffset = { scroll.value })
  }
}
