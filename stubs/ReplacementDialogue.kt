// Replaces the focus dialogue behind POST /v1/android/question-focus: derives a clarifying prompt and
// up to three reply chips from the question (its alternatives, or its topic), and in the detail stage
// refuses a focus that asks what a reading won't answer (null: a 422), asks once more when the chosen
// focus is too short, else answers ready (an empty prompt).
package com.dorbevia.liuyao.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal object ReplacementDialogue {
    private val TOPICS = listOf(
        Regex("工作|面试|offer|跳槽|老板|项目|升职|创业", RegexOption.IGNORE_CASE) to listOf("收入", "成长", "稳定"),
        Regex("感情|他|她|恋爱|男友|女友|复合|结婚|对象") to listOf("对方的心意", "关系的走向", "自己的感受"),
        Regex("考试|学习|论文|考研|留学|课程") to listOf("方向", "节奏", "结果"),
        Regex("钱|投资|收入|存款|开支|副业") to listOf("眼前的收支", "长远的打算", "风险"),
        Regex("父母|家人|朋友|同事|关系") to listOf("对方的想法", "怎么开口", "自己的底线"),
    )

    private val BLOCKED = Regex("彩票|赌|下注|死期|诅咒|报复|作弊|诈骗")

    fun focus(body: JsonObject): JsonObject? {
        val question = body.text("question")?.trim().orEmpty()
        require(question.isNotEmpty())
        if (body.text("format") == "detail") {
            val focus = body.text("focus")?.trim().orEmpty()
            if (BLOCKED.containsMatchIn(focus)) return null
            // A focus of a few characters gets one more question about it; a fuller one is enough.
            return if (focus.length >= 6) guide("", emptyList())
            else guide("关于“${focus.take(20)}”，眼下具体是什么情况？", emptyList())
        }
        val choice = Regex("(.{1,24}?)还是(.{1,24}?)[？?。]?$").find(question.substringAfterLast('，'))
        val replies = choice?.groupValues?.drop(1)?.map { it.trim().removePrefix("该").removePrefix("选").take(48) }?.filter { it.isNotEmpty() }?.plus("都还没想好")
            ?: TOPICS.firstOrNull { it.first.containsMatchIn(question) }?.second
            ?: listOf("时机", "做法", "结果")
        return guide("关于“${question.take(30)}”，你最在意的是哪一点？", replies.take(3))
    }

    private fun guide(prompt: String, replies: List<String>) =
        JsonObject(mapOf("prompt" to JsonPrimitive(prompt), "replies" to JsonArray(replies.map(::JsonPrimitive))))
}
