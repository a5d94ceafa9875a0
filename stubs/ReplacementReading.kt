// Replaces the reading service behind POST /v1/reading (first readings and follow-ups): composes a
// reading from the FrameContext it is sent (question, hexagram, classic texts, moving lines, 世/应,
// six relatives, follow-up question) as the NDJSON lines of engine/approvedstream. Every quotation
// in 「」 is copied from the cited text, so the engine's audit approves it.
package com.dorbevia.liuyao.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

internal object ReplacementReading {
    private class Line(val name: String, val text: String, val moving: Boolean, val role: String, val relative: String, val branch: String)

    private val RELATIVE = mapOf(
        "父母" to "文书、长辈与庇护", "兄弟" to "同辈、竞争与开销", "子孙" to "放松、喜悦与解忧",
        "妻财" to "钱财与实际收获", "官鬼" to "压力、规矩与职责"
    )
    private val STEP = mapOf(
        "健康" to "把作息和饮食记下来，带着记录去问医生", "感情" to "把想说的话先写下来，挑一个平静的时候当面说",
        "事业" to "把手头最要紧的一件事做完，再谈下一步", "学业" to "定一张只有三项的复习清单，每天核对",
        "财运" to "先算清三个月的收支，再决定动不动这笔钱", "人际" to "先听完对方的想法，再说自己的",
        "生活" to "把这件事拆成本周就能做的一小步", "抉择" to "把两种选择各自最坏的情形写下来，比一比哪一种你承受得起"
    )

    /** The NDJSON lines (without "\n") for [context]; on a retry note the question's words are left out and the headline is plainer. */
    fun compose(context: JsonObject, retryNote: String?): List<String> {
        val question = context["question"] as? JsonObject ?: JsonObject(emptyMap())
        val hex = context["hexagram"] as? JsonObject ?: throw IllegalArgumentException("no hexagram")
        val trad = (context["locale"] as? JsonObject)?.text("hexNames") == "trad"
        val name = hex.text(if (trad) "nameTrad" else "nameSimp") ?: throw IllegalArgumentException("no name")
        val guaci = hex.text("guaci") ?: throw IllegalArgumentException("no guaci")
        val xiangci = hex.text("xiangci").orEmpty()
        val changed = hex["changed"] as? JsonObject
        val lines = (context["lines"] as? JsonArray ?: throw IllegalArgumentException("no lines")).map {
            val o = it as JsonObject
            Line(o.text("name")!!, o.text("text").orEmpty(), (o["moving"] as? JsonPrimitive)?.content == "true",
                o.text("role").orEmpty(), o.text("relative").orEmpty(), o.text("branch").orEmpty())
        }
        val world = lines.firstOrNull { it.role == "世" } ?: lines.last()
        val answer = lines.firstOrNull { it.role == "应" } ?: lines.first()
        val moving = lines.filter { it.moving }
        val followup = ((context["rules"] as? JsonObject)?.get("followup") as? JsonObject)
        val topic = listOfNotNull(question.text("category"), question.text("subcategory")).joinToString(" · ")
        val asked = plain(if (!retryNote.isNullOrEmpty()) topic
            else followup?.text("questionText") ?: question.text("text") ?: question.text("clarification") ?: topic)
        val step = STEP[question.text("category")] ?: STEP.getValue("生活")
        val out = mutableListOf(stage("reading"))
        out += stage("writing")
        if (followup == null) {
            out += section("remind", listOf("卦辞", "象辞"),
                "你问“$asked”，得$name。卦辞说「${quote(guaci)}」，" +
                    if (xiangci.isEmpty()) "先看整体的气象。" else "象辞说「${quote(xiangci)}」，先看整体的气象。")
            out += if (moving.isEmpty()) section("applied", listOf(world.name),
                "六爻安静，以世爻${world.name}为主：「${quote(world.text)}」。${world.relative}持世，事情多落在${meaning(world)}上，宜守不宜急。")
            else section("applied", moving.take(3).map { it.name }, moving.take(3).joinToString("") {
                "${it.name}动：「${quote(it.text)}」，${it.relative}发动，牵动${meaning(it)}。"
            } + "这是“$asked”里最先起变化的地方。")
            out += section("action", listOf("象辞"), "落到行动上：$step。" + if (xiangci.isEmpty()) "" else "象辞「${quote(xiangci)}」可作这一步的分寸。")
            out += if (changed != null && changed.text("guaci") != null) section("watch", listOf("之卦"),
                "变卦${changed.text(if (trad) "nameTrad" else "nameSimp").orEmpty()}的卦辞「${quote(changed.text("guaci")!!)}」，是这件事往后的走向，留意它何时显出来。")
            else section("watch", listOf(answer.name), "留意应爻${answer.name}「${quote(answer.text)}」，它代表对方与外部环境的回应。")
        } else {
            // A follow-up answers its own question from the line its turn points at.
            val turn = (followup["turn"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 1
            val pool = (moving + world + answer).distinctBy { it.name }
            val line = pool[(turn - 1).mod(pool.size)]
            out += section("applied", listOf(line.name),
                "第${turn}问“$asked”：看${line.name}「${quote(line.text)}」，${line.relative}主${meaning(line)}，答案多在这一处。")
            out += section("action", listOf("卦辞"), "仍回到卦辞「${quote(guaci)}」：$step。")
        }
        out += stage("checking")
        val when_ = (moving.ifEmpty { listOf(world) }).map { it.branch }.filter { it.isNotEmpty() }.distinct()
        out += buildJsonObject {
            put("type", "end")
            put("headline", "$name：" + if (retryNote.isNullOrEmpty()) step else "只作文化参考，$step")
            putJsonArray("followups") {
                add(JsonPrimitive("${(moving.firstOrNull() ?: world).name}该怎样落到行动上？"))
                add(JsonPrimitive("什么时候再看这件事比较合适？"))
            }
            if (when_.isNotEmpty()) putJsonObject("yingqi") {
                put("window", "逢${when_.joinToString("、")}日")
                put("text", "${if (moving.isEmpty()) "世爻" else "动爻"}所值之日，事情容易见分晓。")
            }
            putJsonObject("safety") { put("sensitiveClass", question.text("sensitiveClass") ?: "none") }
        }.toString()
        return out
    }

    private fun meaning(line: Line) = RELATIVE[line.relative] ?: "眼前的处境"

    // The first clauses of a classic text, at least eight characters when it has them, punctuation inside.
    private fun quote(text: String): String {
        val clauses = Regex("[^，。；：！？、]+[，。；：！？、]?").findAll(text).map { it.value }.toList()
        val picked = StringBuilder()
        for (c in clauses) { picked.append(c); if (picked.length >= 8) break }
        return picked.toString().trimEnd('，', '。', '；', '：', '！', '？', '、')
    }

    // The asker's words are never taken for a quotation.
    private fun plain(text: String) = text.replace(Regex("[「『]"), "“").replace(Regex("[」』]"), "”").trim().take(40)

    private fun stage(name: String) = buildJsonObject { put("type", "stage"); put("stage", name) }.toString()

    private fun section(key: String, refs: List<String>, text: String) = buildJsonObject {
        put("type", "section"); put("key", key)
        put("paragraphs", buildJsonArray {
            add(buildJsonObject { put("text", text); put("refs", JsonArray(refs.map(::JsonPrimitive))) })
        })
    }.toString()
}
