/*
 * Runs a pinned ArkTS script bundle inside an embedded QuickJS runtime and exposes its exported
 * functions, constants and class instances to Kotlin. Every request goes out through js.call to a
 * bridge entry point, with arguments encoded as one JSON text, and the reply is parsed back into a
 * JsonElement. The calendar, format, question and context helpers are built on call and required.
 * The stream helpers and JsObject handles refer to live engine objects by id.
 */
package com.dorbevia.liuyao.engine

import android.content.Context
import android.os.Looper
import java.io.Closeable
import java.util.TimeZone
import kotlinx.serialization.json.JsonElement

/**
 * 一个独立的固定 ArkTS 引擎实例：独占一个 QuickJS 运行时。
 *
 * 可读写、可抛错的 ArkTS 类以 [JsObject] 句柄使用。
 */
class HarmonyEngine(core: String, bridge: String) : Closeable {
    /**
     * Each engine owns its own runtime, so object ids created through one instance mean nothing to
     * another.
     */
    private val js = QuickJs()

    /**
     * The core script is evaluated before the bridge, so when bridge.js loads it can use whatever
     * harmony-core.js has already defined.
     */
    init {
        js.eval(core, "harmony-core.js")
        js.eval(bridge, "bridge.js")
    }

    /** 调一个固定 ArkTS 导出函数；参数 / 返回值经 JSON 跨边界；抛错即异常。 */
    fun call(module: String, function: String, arguments: List<Any?> = emptyList()): JsonElement =
        parseJson(js.call("Harmony.call", "main/ets/$module", function, encode(toJson(arguments))))

    /** 调取"引擎必须产出"真值的导出函数；失败一律视为固定快照异常，不静默降级。 */
    fun required(module: String, function: String, arguments: List<Any?> = emptyList()): JsonElement =
        try {
            call(module, function, arguments)
        } catch (error: EngineException) {
            // Only EngineException is turned into IllegalStateException, with the module and
            // function added to the message; other exceptions from the call pass through
            // unchanged.
            throw IllegalStateException("Pinned engine failure: $module.$function: ${error.message}")
        }

    /** 读取导出常量的当前值。 */
    fun value(module: String, name: String): JsonElement =
        parseJson(js.call("__bridge.value", "main/ets/$module", name))

    /** ArkTS 侧问题评估。 */
    fun assess(question: String): JsonElement = required("engine/question", "assessQuestion", listOf(question))

    /** 返回 ArkTS 规范化后的问题文本。 */
    fun normalize(question: String): String =
        required("engine/question", "normalizeQuestion", listOf(question)).text

    /** 毫秒时刻 → 公历时刻；时区偏移由调用方经 [zone] 给出。 */
    fun civil(epochMs: Long, zone: TimeZone = TimeZone.getDefault()): JsonElement =
        required("engine/calendar", "civilOf", listOf(epochMs.toDouble(), zone.getOffset(epochMs) / 60000))

    /** 章卡抬头的农历日期条，由 ArkTS 排布。 */
    fun dateLabel(epochMs: Long = System.currentTimeMillis()): String {
        // The civil time is taken in the default time zone, so the label depends on the device
        // zone at epochMs; the lunar fields are then passed on as text.
        val lunar = required("engine/calendar", "lunarOf", listOf(civil(epochMs)))
        return required("engine/format", "lunarHeaderLabel", listOf(lunar["year"].text, lunar["month"].text, lunar["day"].text, lunar["hour"].text)).text
    }

    /**
     * 构造 FrameContext：问题评估、公历时刻与爻值一并交给引擎。
     */
    fun makeContext(question: String, clarification: String, values: List<Int>, epochMs: Long, method: String, trad: Boolean): JsonElement {
        // Empty parts are dropped before joining, so ("A", "") assesses just "A" and ("A", "B")
        // assesses "A；B".
        val full = listOf(question, clarification).filter { it.isNotEmpty() }.joinToString("；")
        val assessment = assess(full)
        val surface = linkedMapOf<String, Any?>(
            "category" to assessment["category"].text,
            "subcategory" to assessment["subcategory"].text,
            "sensitiveClass" to assessment["sensitiveClass"].text
        )
        // The assessment uses the joined text, but the surface map keeps question and
        // clarification under separate keys and leaves out empty ones.
        if (question.isNotEmpty()) surface["text"] = question
        if (clarification.isNotEmpty()) surface["clarification"] = clarification
        // These steps go through call rather than required, so an engine throw here surfaces as
        // EngineException, not IllegalStateException.
        val solarTime = call("engine/calendar", "formatIsoTime", listOf(civil(epochMs))).text
        return call(
            "engine/context", "buildContext",
            listOf(
                mapOf(
                    "question" to surface,
                    "values" to values,
                    "method" to method,
                    "solarTime" to solarTime,
                    "hexNames" to if (trad) "trad" else "simp"
                )
            )
        )
    }

    /**
     * 由引擎内重建旧记录的经文。
     */
    fun refreshedClassics(original: JsonElement): JsonElement =
        parseJson(js.call("__bridge.refreshClassics", encode(original)))

    /** 构造一个可读写、可抛错的固定 ArkTS 类句柄。 */
    fun newObject(module: String, name: String, arguments: List<Any?> = emptyList()): JsObject =
        JsObject(this, js.call("__bridge.newObject", "main/ets/$module", name, encode(toJson(arguments))))

    /** 创建 ApprovedStream 句柄。 */
    fun newApprovedStream(): JsObject = newObject("engine/approvedstream", "ApprovedStream")

    /**
     * 接入一段 AI 流式增量；"approved" 事件交给 [onApproved]，其余事件文本交给 [onProgress]。
     * 返回引擎给出的 ok 标志。
     */
    fun consume(
        stream: JsObject,
        full: String,
        input: JsonElement,
        onApproved: (JsonElement) -> Unit = {},
        onProgress: (String) -> Unit = {}
    ): Boolean {
        val result = parseJson(js.call("__bridge.consume", stream.id, full, encode(input)))
        // Events are handled in the order the engine returned them. Approved ones get their raw
        // JSON value, and every other kind is passed on as text.
        for (event in result["events"].list) {
            val approved = event["kind"].text == "approved"
            val value = event["value"]
            if (approved) {
                onApproved(value)
                continue
            }
            onProgress(value.text)
        }
        return result["ok"].flag
    }

    /** 按字段名读出字段当前值。 */
    fun streamValue(stream: JsObject, key: String): JsonElement = stream[key]

    /** 按字段名读出字段的 JSON 文本；空值为空串。 */
    fun streamText(stream: JsObject, key: String): String {
        val value = stream[key]
        // A JSON null maps to an empty string; any other value comes back as its encoded JSON
        // text.
        if (value.isNull) return ""
        return encode(value)
    }

    /** 校验 AI 流式输出是否忠实复用引擎与输入快照的真源。 */
    fun checkReading(text: String, input: JsonElement, stream: JsObject): JsonElement =
        parseJson(js.call("__bridge.checkReading", stream.id, text, encode(input)))

    // JsObject 代理用的原始调用
    internal fun invoke(id: String, method: String, arguments: List<Any?>): JsonElement =
        parseJson(js.call("__bridge.invoke", id, method, encode(toJson(arguments))))

    internal fun property(id: String, key: String): JsonElement =
        parseJson(js.call("__bridge.get", id, key))

    internal fun setProperty(id: String, key: String, value: Any?) {
        js.call("__bridge.set", id, key, encode(toJson(value)))
    }

    internal fun free(id: String) {
        js.call("__bridge.free", id)
    }

    /** QuickJS 运行时当前的内存占用。 */
    val memoryUsed: Long
        get() = js.memoryUsed

    /** 触发 QuickJS 垃圾回收。 */
    fun gc() = js.gc()

    override fun close() = js.close()

    companion object {
        // Volatile makes the stored instance visible to any thread that reads the field, and the
        // only write happens in shared, which runs only on the main thread.
        @Volatile
        private var instance: HarmonyEngine? = null

        /**
         * 解读主链的共享引擎。仅主线程可调用。
         */
        fun shared(context: Context): HarmonyEngine {
            check(Looper.myLooper() == Looper.getMainLooper()) { "HarmonyEngine.shared 只能在主线程调用" }
            // The first call loads the scripts and stores the engine, and later calls return that
            // same engine. Nothing here ever closes it.
            return instance ?: load(context).also { instance = it }
        }

        /** 从 assets 读取脚本，创建一个独立实例。 */
        fun load(context: Context): HarmonyEngine {
            val assets = context.assets
            // Both scripts are read whole as UTF-8. Unlike shared, each load call builds a fresh
            // engine with its own runtime.
            val core = assets.open("baseline/harmony-core.js").use { it.readBytes().toString(Charsets.UTF_8) }
            val bridge = assets.open("engine/bridge.js").use { it.readBytes().toString(Charsets.UTF_8) }
            return HarmonyEngine(core, bridge)
        }
    }
}

/** 数组元素逐个读为整数。 */
fun JsonElement.ints(): List<Int> = this.list.map { it.int }
