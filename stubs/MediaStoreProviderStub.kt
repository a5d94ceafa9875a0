/*
 * Stand-in (tests only): the system media store (MediaStore.AUTHORITY), which Robolectric lacks.
 * Rows are tables of TableProviderStub; each row's file lives under the provider's cache dir.
 * Tests register it with Robolectric.buildContentProvider(MediaStoreProviderStub::class.java)
 * .create(MediaStore.AUTHORITY).
 */
package com.dorbevia.liuyao.stubs

import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreProviderStub : TableProviderStub() {
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = File(context!!.cacheDir, "media-stub/${table(uri)}-${uri.lastPathSegment}")
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    }
}
