/*
 * Plain values for one widget face, built by WidgetContent.data.
 */
package com.dorbevia.liuyao.widget

data class WidgetFaceData(
    val title: String,
    val name: String,
    val detail: String,
    val date: String,
    val values: List<Int>,
    // 对应回看记录的 id；今日一封时为空。
    val castId: String = "",
)
