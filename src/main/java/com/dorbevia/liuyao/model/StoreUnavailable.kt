/*
 * An exception that carries a fixed user-facing message about a failed load.
 */
package com.dorbevia.liuyao.model

class StoreUnavailable : Exception("卦例读取失败，请重试。")
