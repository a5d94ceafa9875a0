/*
 * Computes every label and text the reveal screen shows for a cast record. It passes the refreshed
 * context through engine calls and reads fields of that JSON. Properties initialize in declaration
 * order, so context comes before every label, and name comes before shortName and ordinal.
 * lineTitle reuses the najia labels built here.
 */
package com.dorbevia.liuyao.ui.reveal

import com.dorbevia.liuyao.engine.HarmonyEngine
import com.dorbevia.liuyao.engine.flag
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.int
import com.dorbevia.liuyao.engine.list
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.CastRecord
import kotlinx.serialization.json.JsonElement

class RevealContent(
    engine: HarmonyEngine,
    val record: CastRecord,
    trad: Boolean,
) {
    val context: JsonElement = engine.refreshedClassics(record.context)

    val name: String = engine.required("engine/format", "contextHexName", listOf(context, trad)).text
    val changedName: String = engine.required("engine/format", "contextChangedName", listOf(context, trad)).text
    val shortName: String = engine.required("engine/format", "hexShortName", listOf(name)).text
    val number: Int = context.get("hexagram").get("number").int
    val ordinal: String = engine.required("engine/format", "hexOrdinalLabel", listOf(number, name)).text
    val pinyin: String = engine.required("engine/pinyin", "hexPinyin", listOf(number)).text
    val moving: String = engine.required("engine/format", "movingSummary", listOf(context)).text
    /**
     * With no changed name, the arrow is dropped, leaving the moving summary alone.
     */
    val movingToChanged: String = if (changedName.isEmpty()) moving else "$moving → $changedName"
    val lunar: String = engine.required("engine/format", "castLunarLabel", listOf(context)).text
    val headline: String = engine.required("engine/format", "paipanHeadline", listOf(context)).text

    val guaci: String = context.get("hexagram").get("guaci").text
    val xiangci: String = context.get("hexagram").get("xiangci").text
    val changedGuaci: String = context.get("hexagram").get("changed").get("guaci").text
    val useText: String = context.get("hexagram").get("useText").text
    /**
     * This list is reversed from the engine's order, but najia is keyed by each line's own index
     * field, so those lookups do not depend on list position.
     */
    val lines: List<JsonElement> = context.get("lines").list.reversed()

    // Najia label per line index.
    private val najia: Map<Int, String> = lines.associate { line ->
        line.get("index").int to engine.required("engine/format", "lineNajiaLabel", listOf(line)).text
    }

    fun lineTitle(line: JsonElement): String {
        val nm = line.get("name").text
        val nj = najia[line.get("index").int]
        val role = line.get("role").text
        val dong = if (line.get("moving").flag) "动" else ""
        val kong = if (line.get("wangshuai").get("empty").flag) "空" else ""
        // Fields are joined with full-width spaces and then ordinary spaces. A line that is
        // neither moving nor empty still ends with two trailing spaces.
        return "$nm　$nj　$role $dong $kong"
    }
}
