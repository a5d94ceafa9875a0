/*
 * Builds Compose FontFamily objects from bundled font resources, each holding exactly one Font at
 * one weight. They are created once, when the object is first touched, and the widget families use
 * their own resource files.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.dorbevia.liuyao.R

object AppFonts {
    val hexName = FontFamily(Font(R.font.huiwen_zhengkai_regular, FontWeight.Normal))
    val display = FontFamily(Font(R.font.ma_shan_zheng_regular, FontWeight.Normal))
    val title   = FontFamily(Font(R.font.zcool_xiaowei_regular, FontWeight.Normal))
    val body    = FontFamily(Font(R.font.noto_serif_sc_regular, FontWeight.Normal))
    /**
     * SemiBold is weight 600, as the bodyStrong name in AppFont says; since this family has only
     * one font, a request for another weight still resolves to this file.
     */
    val bodyStrong = FontFamily(Font(R.font.noto_serif_sc_semibold, FontWeight.SemiBold))
    val widgetDisplay = FontFamily(Font(R.font.widget_display, FontWeight.Normal))
    val widgetTitle   = FontFamily(Font(R.font.widget_title, FontWeight.Normal))
    val widgetBody    = FontFamily(Font(R.font.widget_body, FontWeight.SemiBold))
}
