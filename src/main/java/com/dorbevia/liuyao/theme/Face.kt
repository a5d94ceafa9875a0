package com.dorbevia.liuyao.theme

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * The app's type faces: each names one AppFonts family at its one weight, and [missing] lists the
 * characters that family lacks (glyphRuns draws those in BodyStrong).
 */
enum class Face(val family: FontFamily, val weight: FontWeight, val missing: String = "") {
    Body(AppFonts.body, FontWeight.Normal),
    BodyStrong(AppFonts.bodyStrong, FontWeight.SemiBold),
    Display(AppFonts.display, FontWeight.Normal, "\u514c\u525d\u554f\u58ef\u592c\u59e4\u5e2b\u5fa9\u6046\u640d\u6649\u6b78\u6e19\u6f38\u6fa4\u6fdf\u70ba\u7bc0\u81e8\u8831\u89c0\u8a1f\u8b19\u8c50\u8cc1\u904e\u906f\u96a8\u96e2\u975c\u9824\u98a8"),
    HexName(AppFonts.hexName, FontWeight.Normal),
    Title(AppFonts.title, FontWeight.Normal);

    companion object {
        /** Titles of the app's own controls and sheets. */
        val uiTitle = Title

        /** A selected option reads in BodyStrong, the others in Body. */
        fun chosen(selected: Boolean): Face = if (selected) BodyStrong else Body
    }
}
