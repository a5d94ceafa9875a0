package com.dorbevia.liuyao.ui.share

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorbevia.liuyao.share.ShareExport

private suspend fun shareSave(
    context: Context,
    data: ByteArray,
    pending: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // Both outcomes go through finish, so busy never stays set and the pending bytes are dropped
    // even after a failed save.
    try {
        check(ShareExport.saveToAlbum(context, data))
        finish(pending, busy, message, "已保存到相册")
    } catch (e: Exception) {
        finish(pending, busy, message, "分享图保存未完成，请重试。")
    }
}

// Clears the pending image, ends the busy state and shows the given message.
private fun finish(
    pending: MutableState<ByteArray?>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    text: String,
) {
    pending.value = null
    busy.value = false
    message.value = text
}
