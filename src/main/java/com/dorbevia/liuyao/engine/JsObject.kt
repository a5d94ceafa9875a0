/*
 * Wraps an engine object id so Kotlin can call its methods and read or write its fields through
 * the owning HarmonyEngine, with operator syntax such as obj["key"] and obj("method", args).
 */
package com.dorbevia.liuyao.engine

import java.io.Closeable
import kotlinx.serialization.json.JsonElement

/**
 * 引擎内活对象的手机侧句柄。可读写的字段、可抛错的方法经此往返。
 */
class JsObject(
    private val engine: HarmonyEngine,
    val id: String
) : Closeable {

    /** 调方法；ArkTS 侧抛错即抛 [EngineException]。 */
    operator fun invoke(method: String, vararg arguments: Any?): JsonElement =
        engine.invoke(id, method, arguments.toList())

    /** 读可读写字段当前值。 */
    operator fun get(key: String): JsonElement = engine.property(id, key)

    /** 写可读写字段（经 ArkTS 赋值，非法入参即异常）。 */
    operator fun set(key: String, value: Any?) = engine.setProperty(id, key, value)

    /**
     * Frees the object inside the engine, after which this handle's id no longer names a live
     * object.
     */
    override fun close() = engine.free(id)
}
