/*
 * Pairs an id and title with a list of cast records.
 */
package com.dorbevia.liuyao.model

data class HistoryMonth(val id: String, val title: String, val records: List<CastRecord>)
