/*
 * Marks which part of a reveal a citation points to, either a line number or one of three classic
 * sections, and maps that to a scroll target id.
 */
package com.dorbevia.liuyao.model

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.getInt
import kotlinx.serialization.json.JsonElement

data class RevealCitationSelection(
    val line: Int = 0,
    val classic: String = "",
) {
    val opensBack: Boolean get() = line > 0 || classic.isNotEmpty()
    /**
     * When both are set, the classics start wins over the line, and with neither set the result is
     * null.
     */
    val scrollId: String? get() = if (classic.isNotEmpty()) "reveal-classics-start" else if (line > 0) "reveal-line-$line" else null

    companion object {
        fun resolve(
            engine: HarmonyEngine,
            ref: String,
            context: JsonElement,
        ): RevealCitationSelection {
            // The engine supplies the line index, and a value of zero or less counts as no line.
            val line = getInt(engine.required("engine/format", "lineIndexOfRef", listOf(context, ref)))
            // Only these three refs set classic, and any other ref leaves it empty.
            val classic = ref.takeIf { it == "卦辞" || it == "象辞" || it == "之卦" } ?: ""
            return RevealCitationSelection(line = line, classic = classic)
        }
    }
}
