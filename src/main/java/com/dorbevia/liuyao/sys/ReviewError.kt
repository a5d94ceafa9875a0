package com.dorbevia.liuyao.sys

/** 复盘事件操作失败，异常消息即原始原因。 */
class ReviewError(message: String) : Exception(message)
