/*
 * Immutable description of a panel with title, message, optional choices, confirm and cancel
 * labels and callbacks; each instance gets a random id unless one is given.
 */
package com.dorbevia.liuyao.model

import java.util.UUID

data class Panel(
    val title: String,
    val message: String,
    val choices: List<String> = emptyList(),
    val selected: String = "",
    val grid: Boolean = false,
    val confirm: String = "",
    val cancel: String = "取消",
    val detail: Boolean = false,
    val onChoice: ((String) -> Unit)? = null,
    val onConfirm: (() -> Unit)? = null,
    val id: String = UUID.randomUUID().toString()
)
