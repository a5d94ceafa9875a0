/*
 * Renders strings in an app Face and swaps in the BodyStrong family for characters that the face
 * lists as missing. needsDisplayFallback and displayFaceOf pick a face for a single character.
 * glyphRuns marks each missing code point with a fallback span, and appTextStyle builds the base
 * style. GlyphText joins them, caches the annotated string, and shifts the layout when letter
 * spacing is in sp.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import kotlin.math.roundToInt

// 这些字在 Display 字形下改用 BodyStrong 显示
fun needsDisplayFallback(ch: String): Boolean =
    ch.isNotEmpty() && Face.Display.missing.contains(ch)

/**
 * An empty string always yields Display, because needsDisplayFallback rejects it before the
 * lookup.
 */
fun displayFaceOf(ch: String): Face =
    if (needsDisplayFallback(ch)) Face.BodyStrong else Face.Display

/**
 * 按码点切分 run：face 缺的字改用 BodyStrong 字体，其余沿用 face。整段一次交给 BasicText 排版。
 */
fun glyphRuns(text: String, face: Face): AnnotatedString {
    // This pre-scan lets text with no missing characters return a plain AnnotatedString without
    // spans, and it is skipped when the face lists nothing missing.
    var anyNeedFallback = false
    if (face.missing.isNotEmpty()) {
        for (ch in text) {
            if (ch in face.missing) {
                anyNeedFallback = true
                break
            }
        }
    }
    if (!anyNeedFallback) return AnnotatedString(text)

    // 缺字专用样式：W600，关闭 synthesis
    val fallbackSpan = SpanStyle(
        fontWeight = FontWeight.W600,
        fontSynthesis = FontSynthesis.None,
        fontFamily = AppFonts.bodyStrong
    )
    // The whole text is appended once and spans are layered on top, so the offsets given to
    // addStyle match offsets in text.
    return buildAnnotatedString {
        append(text)
        val fallback = face.missing
        var i = 0
        while (i < text.length) {
            // Stepping by code point keeps a surrogate pair together: charCount is 2, so both the
            // substring and the span cover [i, i+2).
            val cp = text.codePointAt(i)
            val len = Character.charCount(cp)
            val ch = text.substring(i, i + len)
            if (ch in fallback) {
                addStyle(fallbackSpan, i, i + len)
            }
            i += len
        }
    }
}

/** 按 face 的字体与字重构造文本样式，关闭 synthesis。 */
fun appTextStyle(
    face: Face,
    size: TextUnit,
    color: Color,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    align: TextAlign = TextAlign.Unspecified,
): TextStyle = TextStyle(
    color = color,
    fontSize = size,
    fontWeight = face.weight,
    fontSynthesis = FontSynthesis.None,
    fontFamily = face.family,
    letterSpacing = letterSpacing,
    textAlign = align,
    lineHeight = lineHeight,
    // 关闭 includeFontPadding
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

@Composable
fun GlyphText(
    text: String,
    face: Face,
    size: TextUnit,
    color: Color,
    modifier: Modifier = Modifier,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    softWrap: Boolean = true,
) {
    // The annotated string is rebuilt only when text or face changes, not when color or size
    // changes.
    val annotated = remember(text, face) { glyphRuns(text, face) }
    // 字距为 sp 时整体左移半个字距，抵消末字后多出的字距。
    val centered = if (letterSpacing.isSp) {
        modifier.layout { measurable, constraints ->
            val placeable = measurable.measure(constraints)
            // If letterSpacing converts to 10px, shift is -5, so the content moves 5px left while
            // the reported size stays the placeable's.
            val shift = -(letterSpacing.toPx() / 2f).roundToInt()
            layout(placeable.width, placeable.height) { placeable.place(shift, 0) }
        }
    } else {
        modifier
    }
    BasicText(
        text = annotated,
        modifier = centered,
        style = appTextStyle(face, size, color, letterSpacing, lineHeight, textAlign),
        overflow = TextOverflow.Ellipsis,
        softWrap = softWrap,
        maxLines = maxLines,
    )
}
