package com.dorbevia.liuyao.ui.history

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.CastRecord
import com.dorbevia.liuyao.model.HistoryPresentation
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.localModel
import com.dorbevia.liuyao.ui.common.localServices
import com.dorbevia.liuyao.ui.review.ReceiptSheet

@Composable
fun HistoryScreen() {
    val model = localModel.current
    val services = localServices.current
    val scope = rememberCoroutineScope()
    val list = remember { HistoryListState() }
    var errorMessage by remember { mutableStateOf("") }
    var receipt by remember { mutableStateOf<CastRecord?>(null) }
    var swipeOpen by remember { mutableStateOf<String?>(null) }
    var deletingId by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    var closing by remember { mutableStateOf("") }
    var receiptPhase by remember { mutableStateOf("progress") }
    val receiptHorizontalPosition = remember { Animatable(0f) }
    // This is false while motion is reduced, the app is in the background, another tab is shown or
    // a page is pushed on the path. It gates list updates and receipt outcomes.
    val foreground = !model.reduceMotion && AppLifecycle.foreground && model.tab == 1 && model.path.isEmpty()
    val records = list.records
    val visible = list.visible

    // Keyed on foreground, so the list's allowed flag follows each change.
    LaunchedEffect(foreground) { list.allowed = foreground }
    // This runs once when the screen enters composition. It seeds the list before refreshing, so
    // records already held show without waiting.
    LaunchedEffect(Unit) {
        list.apply(model.records.toList(), scope)
        refreshHistory(model, { saving = it }, { closing = it }, { errorMessage = it })
    }
    LaunchedEffect(Unit) {
        // The copied list is compared by value, so only an actual change to the records emits.
        snapshotFlow { model.records.toList() }
            .collect(HistoryCollector(list, scope, { saving = it }, { closing = it }))
    }
    // Clearing the id restarts this effect with an empty key, which returns at once, so the same
    // request is not opened a second time.
    LaunchedEffect(model.pendingReceiptId) {
        val id = model.pendingReceiptId
        if (id.isEmpty()) return@LaunchedEffect
        model.pendingReceiptId = ""
        try {
            val candidate = model.loadReceiptRecord(id)
            // A receipt that is not yet due at the model's clock is dropped without any message.
            if (HistoryPresentation.due(candidate, model.clockNow)) {
                receipt = candidate
            }
        } catch (_: Exception) {
            errorMessage = "这条提醒暂时无法打开，请重试。"
        }
    }
    LaunchedEffect(model.panel) {
        // A delete that is still marked when its panel closes is abandoned, and the swiped row is
        // shut.
        if (model.panel == null && deletingId != null) {
            swipeOpen = null
            deletingId = null
        }
    }
    PageFrame("例", Modifier.testTag("page-history")) {
        // With no records at all, the search field and count are not shown.
        if (records.isEmpty()) {
            card {
                Text("还没有卦例记录", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            Text("搜索", modifier = Modifier.testTag("history-search"), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            card {
                CompositionLocalProvider(LocalTextSelectionColors provides Vermilion) {
                    OutlinedTextField(
                        value = model.historySearch,
                        onValueChange = { model.historySearch = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyLarge,
                        label = { Text("搜索") },
                        leadingIcon = { Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) },
                    )
                }
            }
            card {
                HistorySectionHeader(list, model)
                // This counts the filtered rows, not every record.
                Text("${visible.size}", Modifier.testTag("history-shown-count").semantics { contentDescription = "${visible.size} " }, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (visible.isEmpty()) {
                    Text("无匹配", textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    historyContent(records, visible, model, scope)
                }
            }
        }
    }
    ReceiptSheet(
        record = receipt,
        pendingReceiptOutcome = model.pendingReceiptOutcome,
        onClosed = {
            receipt = null
        },
        onReturn = { onReceiptAction(model, scope) },
        errorMessage = errorMessage,
        onErrorChange = { errorMessage = it },
        saving = { saving || closing.isNotEmpty() },
        onOutcome = { candidate, category ->
            if (foreground) {
                // The key takes the form "id:category". While it is non-empty, the sheet is
                // treated as saving.
                closing = "${candidate.id}:$category"
                receiptPhase = category
            }
        },
        onVisibleChanged = {
            // Reload the list and history state once the sheet reports a change
            if (it) {
                list.apply(model.records.toList(), scope)
                refreshHistory(model, { saving = it }, { closing = it }, { errorMessage = it })
            }
        },
    )
}
