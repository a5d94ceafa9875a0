package com.dorbevia.liuyao.ui.letter

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.dorbevia.liuyao.share.ShareExport

internal class LetterShareAction(
    private val context: Context,
    private val bitmap: Bitmap,
    private val errorState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Encoding or sharing failures are swallowed and shown through errorState.
        try {
            val bytes = ShareExport.png(bitmap)
            ShareExport.shareImage(context, bytes, "分享今日一封")
        } catch (_: Exception) {
            // Only failure writes this message; a successful share leaves any earlier one in
            // place.
            errorState.value = "分享未完成，请再试一次。"
        }
    }
}
