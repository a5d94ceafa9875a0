package com.dorbevia.liuyao.ui.reading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.selectScenario
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.ChoiceRow
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.SheetHost
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** 选择所问之事：从场景目录选一类一项，按它重建这一卦的上下文（selectScenario）。 */
@Composable
fun ClarificationSheet(open: Boolean, onDismiss: () -> Unit, onInput: () -> Unit) {
    val model = LocalModel.current
    val services = LocalServices.current
    var catalog by remember { mutableStateOf<JsonElement>(JsonNull) }
    var category by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(open) {
        if (!open || !catalog.isNull) return@LaunchedEffect
        message = ""
        try {
            catalog = services.clarification.load().catalog
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            message = "场景目录暂时无法读取，请稍后再试。"
        }
    }
    SheetHost(open, onDismiss, tag = "clarification-sheet") {
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            GlyphText("选择所问之事", Face.Title, AppTheme.fs(18f), AppColor.moon)
            if (message.isNotEmpty()) GlyphText(message, Face.Body, AppTheme.fs(13f), AppColor.moon2)
            catalog["categories"].list.forEach { row ->
                val name = row["category"].text
                ChoiceRow(name, name == category) { category = name }
                if (name == category) row["subcategories"].list.forEach { sub ->
                    ChoiceRow(sub.text, false, Modifier.padding(start = 16.dp)) {
                        try {
                            model.selectScenario(model.currentId, name, sub.text)
                            onInput()
                        } catch (_: Exception) {
                            message = "卦例保存未完成，请再试一次。"
                        }
                    }
                }
            }
        }
    }
}
