/*
 * Extension functions on AppModel that edit one saved record: its action plan, follow-up turns,
 * receipts, scenario and clarification focus, plus a citation panel that links into the full
 * chart. Each mutator loads the record with record(id), checks limits or content, then writes back
 * through update, through store.change with publish, or through store.savePlan with reloadRecords.
 * Follow-ups need a set order: followupContext builds the request for turn n, and addFollowup must
 * then be called with that same n, which is the saved count plus one. Rebuilt contexts go through
 * engine.call to buildContext and carry over method, solar time and hex names from the old
 * context.
 */
package com.dorbevia.liuyao.model

import com.dorbevia.liuyao.engine.encode
import com.dorbevia.liuyao.engine.flag
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.isNull
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.engine.with
import com.dorbevia.liuyao.theme.AppRule

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Measured in String.length after trimming, so a plan of 181 UTF-16 units after trimming is
 * rejected with planTooLong.
 */
const val ACTION_PLAN_LIMIT = 180

/** 按记录 id 保存行动计划，并立即发布本地修改结果。 */
fun AppModel.saveActionPlan(id: String, text: String) {
    val trimmed = text.sourceTrimmed
    if (trimmed.length > ACTION_PLAN_LIMIT) throw RecordFailure.planTooLong
    // The value returned by record(id) is not used here; inside the change block, a list with no
    // matching id throws deleted instead.
    record(id)
    publish(store.change { records ->
        val index = records.indexOfFirst { it.id == id }
        if (index < 0) throw RecordFailure.deleted
        records[index] = records[index].copy(actionPlan = trimmed)
    })
}

/**
 * Suspending variant: applies the same length check, writes through store.savePlan, then reloads
 * every record rather than patching the list in place.
 */
suspend fun AppModel.persistActionPlan(id: String, text: String) {
    val trimmed = text.sourceTrimmed
    if (trimmed.length > ACTION_PLAN_LIMIT) throw RecordFailure.planTooLong
    record(id)
    store.savePlan(id, trimmed)
    reloadRecords()
}

/**
 * 围绕已保存首轮解读构造追问上下文：保留既有 rules，
 * 并把追问历史与本轮问题写入 rules.followup。
 */
fun AppModel.followupContext(id: String, question: String): JsonElement {
    val saved = record(id)
    // The guards run in this order, so a record already at the follow-up limit reports
    // followupTurn even when a reading is missing or teen mode is on.
    if (saved.followups.size >= AppRule.followupsPerCast) throw RecordFailure.followupTurn
    if (saved.reading.isNull) throw RecordFailure.noReading
    if (settings.teenMode) throw RecordFailure.teen

    val normalized = question.sourceTrimmed
    val assessed = engine.assess(normalized)
    if (assessed["blocked"].flag) throw RecordFailure.blocked

    val previous = saved.context
    // Earlier turns, in saved order, each become an object with q and a, where a is the encoded
    // answer.
    val history = buildJsonArray {
        saved.followups.forEach { item ->
            add(buildJsonObject {
                put("q", item.question)
                put("a", encode(item.answer))
            })
        }
    }
    val contractContext = buildJsonObject {
        put("actionPlan", saved.actionPlan)
        put("questionText", normalized)
        // For example, with two saved follow-ups this is 3, and addFollowup must later receive 3.
        put("turn", saved.followups.size + 1)
        put("history", history)
        put("firstReading", encode(saved.reading))
    }
    // Only the mode and followup keys are set, so any other keys already in rules stay as they
    // were.
    val rules = previous["rules"]
        .with("mode", JsonPrimitive("followup"))
        .with("followup", contractContext)
    val next = previous.with("rules", rules)
    // The question's sensitiveClass is overwritten only when the assessment is not "none";
    // otherwise the saved class stays.
    return if (assessed["sensitiveClass"].text == "none") next
    else next.with("question", next["question"].with("sensitiveClass", assessed["sensitiveClass"]))
}

fun AppModel.addFollowup(
    id: String,
    turn: Int,
    question: String,
    answer: JsonElement,
    now: Long = System.currentTimeMillis(),
): FollowupRecord {
    val saved = record(id)
    // The turn must be exactly the next one (with one saved follow-up it must be 2) and may not
    // exceed followupsPerCast, which repeats the cap from followupContext.
    if (turn != saved.followups.size + 1 || turn > AppRule.followupsPerCast) throw RecordFailure.followupTurn
    val followup = FollowupRecord(question = question, answer = answer, createdAt = now)
    update(saved.copy(followups = saved.followups + followup))
    return followup
}

fun AppModel.commitReceipt(
    id: String,
    outcome: String,
    note: String,
    now: Long = System.currentTimeMillis(),
) {
    val saved = record(id)
    // Any outcome other than these three values fails with the same duplicateReceipt error as an
    // exact repeat.
    if (outcome !in setOf("progress", "unchanged", "released")) throw RecordFailure.duplicateReceipt
    if (saved.receiptStatus == outcome && saved.receiptNote == note) throw RecordFailure.duplicateReceipt
    // The entry copies the current action plan, so later plan edits do not change this history
    // row.
    val entry = ReceiptRecord(outcome = outcome, note = note, actionPlan = saved.actionPlan, createdAt = now)
    // A receipt clears the pending reminder. New entries are prepended, so receipts run newest
    // first.
    update(saved.copy(
        remindAt = null,
        receiptStatus = outcome,
        receiptNote = note,
        receiptAt = now,
        receipts = listOf(entry) + saved.receipts,
    ))
}

fun AppModel.receiptHistory(id: String): String {
    val saved = record(id)
    var rows = saved.receipts
    val latest = saved.receiptAt
    // A record that has receiptAt but an empty receipts list gets one row built from its latest
    // fields; waiting and none are shown as later, and no plan line is added.
    if (rows.isEmpty() && latest != null) {
        rows = listOf(ReceiptRecord(
            outcome = if (saved.receiptStatus in setOf("waiting", "none")) "later" else saved.receiptStatus,
            note = saved.receiptNote,
            actionPlan = "",
            createdAt = latest,
        ))
    }
    if (rows.isEmpty()) return "还没有保存近况。记录后，可随时从卦例或解卦页的“查看近况记录”回来查看。"
    // Rows are separated by a blank line. Each row is a China-locale timestamp, the label, the
    // note, and an optional plan line.
    return rows.joinToString("\n\n") { row ->
        val prefix = engine.required("model/Records", "receiptLabel", listOf(row.outcome)).text
        val label = if (prefix.isEmpty()) "近况" else prefix
        val body = row.note.ifEmpty { "这次只记录了状态，没有填写文字。" }
        val action = if (row.actionPlan.isEmpty()) "" else "\n当时准备做的一步：${row.actionPlan}"
        "${SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.CHINA).format(Date(row.createdAt))} · $label\n$body$action"
    }
}

/** 修改场景后按新的分类重算上下文。 */
fun AppModel.selectScenario(castId: String, category: String, subcategory: String) {
    val saved = record(castId)
    // The sensitive class comes from the engine's table for the chosen category and subcategory;
    // the question text is not assessed again.
    val sensitive = engine.required("engine/question", "scenarioSensitiveClass", listOf(category, subcategory)).text
    // Only the question's scenario changes; its text and clarification, and the values, method,
    // solar time and hex names are carried over from the old context.
    update(saved.copy(context = engine.call("engine/context", "buildContext", listOf(mapOf(
        "question" to mapOf(
            "text" to saved.context["question"]["text"], "clarification" to saved.context["question"]["clarification"],
            "category" to category, "subcategory" to subcategory, "sensitiveClass" to sensitive,
        ),
        "values" to saved.values,
        "method" to saved.context["cast"]["method"].text,
        "solarTime" to saved.context["cast"]["solarTime"].text,
        "hexNames" to saved.context["locale"]["hexNames"].text,
    )))))
}

/**
 * 在首次解读生成前写入当前这卦的澄清焦点，并据此重建上下文；
 * 内容未变化时不做修改。
 */
fun AppModel.setReadingFocus(
    id: String,
    focus: String,
    prompt: String,
    detailPrompt: String,
    detailAnswer: String,
) {
    val saved = record(id)
    val existingQuestion = saved.context["question"]
    // Once a reading exists, the function does nothing, so the focus cannot change after the first
    // reading.
    if (saved.reading.isNull) {
        // Returns early when nothing would change. The prompt counts as empty when the focus is
        // blank, and detailPrompt counts as empty when detailAnswer is blank.
        if (saved.clarification == focus
            && existingQuestion["clarificationPrompt"].text == prompt.takeUnless { focus.isBlank() }.orEmpty()
            && existingQuestion["detailAnswer"].text == detailAnswer
            && existingQuestion["detailPrompt"].text == detailPrompt.takeUnless { detailAnswer.isBlank() }
                .orEmpty()
        ) return
        // Empty parts are still joined, so text "A", focus "B" and no detail give "A；B；".
        val merged = listOf(saved.questionText, focus, detailAnswer).joinToString("；")
        val assessed = engine.assess(merged)
        if (assessed["blocked"].flag) throw RecordFailure.blocked
        val previousContext = saved.context
        // With an empty question text, the category is kept from the old context question;
        // otherwise it comes from assessing the merged text.
        val categoryOwner = if (saved.questionText.isEmpty()) previousContext["question"] else assessed
        val rebuilt = engine.call("engine/context", "buildContext", listOf(mapOf(
            "question" to mapOf(
                "text" to saved.questionText,
                "clarification" to focus,
                "category" to categoryOwner["category"].text,
                "subcategory" to categoryOwner["subcategory"].text,
                "sensitiveClass" to (assessed["sensitiveClass"].text.takeIf { it != "none" }
                    ?: categoryOwner["sensitiveClass"].text),
            ),
            "values" to saved.values,
            "method" to previousContext["cast"]["method"].text,
            "solarTime" to previousContext["cast"]["solarTime"].text,
            "hexNames" to previousContext["locale"]["hexNames"].text,
        )))
        var baseQuestion = rebuilt["question"]
        if (focus.isNotBlank() && prompt.isNotBlank()) {
            // A clarification prompt is stored only together with a non-blank focus.
            baseQuestion = baseQuestion.with("clarificationPrompt", JsonPrimitive(prompt))
        }
        val nextQuestion = baseQuestion
            .let { base ->
                if (detailAnswer.isBlank() || detailPrompt.isBlank()) base
                else base.with("detailPrompt", JsonPrimitive(detailPrompt))
                    .with("detailAnswer", JsonPrimitive(detailAnswer))
            }
        // The focus and the rebuilt context are written in a single update.
        update(saved.copy(clarification = focus, context = rebuilt.with("question", nextQuestion)))
        return
    }
}

/** 显示引文的依据说明，并可跳转到完整排盘中对应的位置。 */
fun AppModel.showCitation(ref: String, paragraph: String) {
    // Without a current record, no panel is shown.
    val saved = current ?: return
    val classics = engine.refreshedClassics(saved.context)
    val message = engine.required("model/CitationDetail", "citationDetail", listOf(classics, ref, paragraph)).text
    // The reveal selection is resolved when the panel opens, not when confirm is pressed.
    val selection = RevealCitationSelection.resolve(engine, ref, classics)
    showPanel(Panel(
        title = "$ref · 依据说明",
        message = message,
        confirm = "查看完整排盘",
        cancel = "继续阅读",
        onConfirm = {
            if (currentId == saved.id) {
                // This runs only if the same record is still current when confirm is pressed;
                // otherwise confirm leaves the route unchanged.
                revealCitation = selection
                push(Route.reveal)
            }
        },
    ))
}

/**
 * Replaces revealCitation with copy(1) of itself and opens the reveal route, without the currentId
 * check that showCitation makes.
 */
fun AppModel.openFailureChart() {
    revealCitation = revealCitation.copy(1)
    push(Route.reveal)
}
