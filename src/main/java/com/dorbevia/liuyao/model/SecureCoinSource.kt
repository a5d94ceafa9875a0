/*
 * Each toss draws three SecureRandom bytes and gives true for a byte whose low bit is 1.
 */
package com.dorbevia.liuyao.model

import java.security.SecureRandom

class SecureCoinSource(
    private val random: SecureRandom = SecureRandom(),
) : CoinSource {
    override fun toss(index: Int): List<Boolean> {
        val bytes = ByteArray(3)
        random.nextBytes(bytes)
        return bytes.map { (it.toInt() and 1) == 1 }
    }
}
