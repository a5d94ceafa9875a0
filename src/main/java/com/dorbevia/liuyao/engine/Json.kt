/*
 * Wraps kotlinx.serialization's JsonElement tree in lenient helpers. parseJson reads text into a
 * tree, get by key or index walks it, and text, double, int, flag and list read values; each falls
 * back to JsonNull, "", 0.0, 0, false or an empty list when the shape doesn't match, so chained
 * lookups don't throw. jsonOf, toJson and with build new trees, and encode writes them back
 * through the shared JsonCodec. The get*, isNull and jsonCodec forms are aliases whose JvmName
 * annotations keep top-level and receiver versions from clashing on the JVM.
 */
package com.dorbevia.liuyao.engine

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * 统一的 JSON 工具。
 * 字段取不到时返回 [JsonNull] / 默认值，不抛异常。
 */
internal val JsonCodec = Json {
    // These flags only matter when decoding into or encoding classes with this codec; they do not
    // alter how parseToJsonElement builds a tree.
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

internal fun parseJson(text: String): JsonElement = JsonCodec.parseToJsonElement(text)

internal fun JsonElement.encode(): String = JsonCodec.encodeToString(JsonElement.serializer(), this)

/**
 * The top-level encode(value) and the extension encode() have the same JVM signature, so one needs
 * a distinct JVM name.
 */
@JvmName("encodeValue")
internal fun encode(value: JsonElement): String = value.encode()

/**
 * A null receiver, a non-object or a missing key all give JsonNull, so a chain such as
 * root["a"][0]["b"] keeps going instead of failing.
 */
internal operator fun JsonElement?.get(key: String): JsonElement =
    (this as? JsonObject)?.get(key) ?: JsonNull

internal operator fun JsonElement?.get(index: Int): JsonElement =
    (this as? JsonArray)?.getOrNull(index) ?: JsonNull

/**
 * Only quoted strings count: the number 5 reads as "", not "5".
 */
internal val JsonElement?.text: String
    get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""

/**
 * Quoted values are rejected, so "3.5" reads as 0.0; true also gives 0.0 because it doesn't parse
 * as a number.
 */
internal val JsonElement?.double: Double
    get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull ?: 0.0

/**
 * Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; values outside the Int range saturate
 * at Int.MIN_VALUE or Int.MAX_VALUE.
 */
internal val JsonElement?.int: Int
    get() = double.toInt()

/**
 * Only unquoted true/false count; the string "true" or any number reads as false.
 */
internal val JsonElement?.flag: Boolean
    get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

/** 返回数组的元素；若不是数组返回空列表。 */
internal val JsonElement?.list: List<JsonElement>
    get() = (this as? JsonArray) ?: emptyList()

/** 为 null 或 JSON null 时视为缺失。 */
internal fun JsonElement?.isNull(): Boolean = this == null || this is JsonNull

/**
 * The property getter would clash with the extension function isNull() on the JVM, hence the
 * separate name.
 */
internal val JsonElement?.isNull: Boolean
    @JvmName("isNullValue")
    get() = isNull()

/** 返回在对象 [this] 上新增/覆盖一个键的副本（对非对象原样返回）。 */
internal fun JsonElement.with(key: String, value: JsonElement): JsonElement = when (this) {
    is JsonObject -> JsonObject(LinkedHashMap(this).also { it[key] = value })
    else -> this
}

/** 从键值对构建 JSON 对象（值支持字符串/数字/布尔/可空/列表）。 */
internal fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>().apply {
        for ((k, v) in pairs) put(k, toJson(v))
    })

/**
 * JsonElement is tested before Map and Iterable because JsonObject is a Map and JsonArray is a
 * List. IntArray needs its own branch since primitive arrays are not Array<*>; other primitive
 * arrays reach error. Map keys become strings via toString().
 */
internal fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
    is Iterable<*> -> JsonArray(value.map { toJson(it) })
    is IntArray -> JsonArray(value.map { JsonPrimitive(it) })
    is Array<*> -> JsonArray(value.map { toJson(it) })
    else -> error("不支持的 JSON 值：${value::class}")
}

// The call forms the rest of the app uses: getText(x) / x.getText(), get(x, "k"), isNull(x), jsonCodec.
internal val jsonCodec: Json
    @JvmName("codec") get() = JsonCodec

@JvmName("getOf")
internal fun get(value: JsonElement?, key: String): JsonElement = value[key]

@JvmName("isNullOf")
internal fun isNull(value: JsonElement?): Boolean = value.isNull()

@JvmName("textOf")
internal fun getText(value: JsonElement?): String = value.text

@JvmName("textOfReceiver")
internal fun JsonElement?.getText(): String = text

@JvmName("intOf")
internal fun getInt(value: JsonElement?): Int = value.int

@JvmName("intOfReceiver")
internal fun JsonElement?.getInt(): Int = int

@JvmName("flagOf")
internal fun getFlag(value: JsonElement?): Boolean = value.flag

@JvmName("flagOfReceiver")
internal fun JsonElement?.getFlag(): Boolean = flag

@JvmName("doubleOf")
internal fun getDouble(value: JsonElement?): Double = value.double

@JvmName("doubleOfReceiver")
internal fun JsonElement?.getDouble(): Double = double

@JvmName("listOf")
internal fun getList(value: JsonElement?): List<JsonElement> = value.list

@JvmName("listOfReceiver")
internal fun JsonElement?.getList(): List<JsonElement> = list
