/*
 * Reads the source until max bytes are buffered or it ends, then returns them.
 */
package com.dorbevia.liuyao.net

import okio.Buffer
import okio.BufferedSource

internal fun BufferedSource.readAtMost(max: Long): ByteArray {
    val output = Buffer()
    while (output.size < max && read(output, max - output.size) != -1L) Unit
    return output.readByteArray()
}
