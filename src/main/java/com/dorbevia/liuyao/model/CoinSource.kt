/*
 * Supplies, for each toss index, a list of boolean outcomes.
 */
package com.dorbevia.liuyao.model

interface CoinSource {
    fun toss(index: Int): List<Boolean>
}
