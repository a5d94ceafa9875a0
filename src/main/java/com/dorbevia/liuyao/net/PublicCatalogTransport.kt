/*
 * Fetches text from a URL, limited to the given byte count.
 */
package com.dorbevia.liuyao.net

interface PublicCatalogTransport {
    suspend fun run(url: String, maxBytes: Int): String
}
