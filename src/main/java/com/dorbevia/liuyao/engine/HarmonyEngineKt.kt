package com.dorbevia.liuyao.engine

import kotlinx.serialization.json.JsonElement

/** 数组元素逐个读为整数。 */
fun JsonElement.ints(): List<Int> = this.list.map { it.int }
