package com.dorbevia.liuyao.engine

/** 固定快照的 ArkTS 抛错作为普通异常跨 FFI 边界传回，不静默降级。 */
class EngineException(message: String) : RuntimeException(message)
