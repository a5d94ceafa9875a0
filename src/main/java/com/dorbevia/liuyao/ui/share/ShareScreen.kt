/*
 * Builds the share page: a poster preview, a toggle for including the user's question, and a
 * two-step save to the photo album. SharePoster lays the card out at a fixed 390×693 logical size.
 * The preview scales that card down to the available width, while saving hands the same poster to
 * CaptureHost as a CaptureRequest for an off-screen 1080×1920 render. The returned bitmap is
 * encoded to PNG bytes and held in pendingPNG, and only their presence opens the confirmation
 * sheet, whose button writes them to the album in a coroutine.
 */
package com.dorbevia.liuyao.ui.share

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.getInt
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.share.CaptureRequest
import com.dorbevia.liuyao.share.ShareExport
import com.dorbevia.liuyao.share.CaptureHost
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.PageBackground
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.SheetHost
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.profile.SettingToggle
import com.dorbevia.liuyao.ui.reveal.RevealArtwork
import com.dorbevia.liuyao.ui.reveal.RevealContent
import com.dorbevia.liuyao.ui.reveal.SilkPaper
import com.dorbevia.liuyao.ui.reveal.VerticalRoman
import com.dorbevia.liuyao.ui.reveal.VerticalClassic
import com.dorbevia.liuyao.ui.reveal.HexagramGlyph
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// 分享页。预览按逻辑尺寸排版，外层按宽度缩放，截图是另一份离屏副本。
@Composable
fun ShareScreen() {
    val model = LocalModel.current
    val context = LocalContext.current
    // 截图后需要 suspend 写相册，页面树销毁时也须自动取消。
    val scope = rememberCoroutineScope()
    // When no record is selected, the poster, toggle, save button and message are all skipped; the
    // top bar and capture host still render.
    val record = model.current

    // Read by the preview, by the capture content and by the sheet's wording, so all three
    // describe the same image.
    var includeQuestion by remember { mutableStateOf(false) }
    // Set on the first save tap and kept true through capture, encoding and the sheet; only finish
    // clears it, so the main button stays disabled for the whole flow.
    var saving by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Non-null exactly while encoded bytes wait for the user's decision; it is the sheet's
    // visibility flag.
    var pendingPNG by remember { mutableStateOf<ByteArray?>(null) }
    // Non-null while an off-screen render is in flight; CaptureHost works only from this request,
    // and the callback clears it.
    var capture by remember { mutableStateOf<CaptureRequest?>(null) }

    // 结束一次保存流程：丢弃待存 PNG，恢复按钮，并显示结果。
    // Clears the pending image, ends the busy state and shows the given message.
    fun finish(text: String) {
        pendingPNG = null
        saving = false
        message = text
    }

    // 页面销毁时丢弃尚未保存的 PNG。
    DisposableEffect(Unit) { onDispose { pendingPNG = null } }

    val scrollState = rememberScrollState()
    val glassLayer = rememberGlassBackdrop()

    PageFrame(
        modifier = Modifier.testTag("page-share"),
        content = {
            Column(
                modifier = Modifier.fillMaxSize()
                    .captureBackdrop(glassLayer)
                    .verticalScroll(scrollState)
                    .padding(
                        start = 24.dp,
                        top = fixedTopBarHeight() + 16.dp,
                        end = 24.dp,
                        bottom = 32.dp,
                    )
                    .testTag("share-scroll"),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (record != null) {
                    // Keyed on the record id and the name-style setting, so flipping
                    // includeQuestion re-lays the poster without rebuilding its content.
                    val content = remember(record.id, model.settings.tradNames) {
                        RevealContent(model.engine, record, model.settings.tradNames)
                    }
                    Box(
                        modifier = Modifier.fillMaxWidth().testTag("share-card")
                            .layout { m, c ->
                                val f = c.maxWidth / BOARD_W.dp.toPx()
                                // Fixed constraints make the poster lay out at full board size no
                                // matter how narrow the screen is, so the preview and the capture
                                // have identical layout.
                                val p = m.measure(Constraints.fixed(
                                    BOARD_W.dp.roundToPx(),
                                    BOARD_H.dp.roundToPx(),
                                ))
                                // Reports the scaled height (e.g. 693dp × 0.877 ≈ 608dp), so the
                                // scroll column reserves only the space the shrunk card actually
                                // covers.
                                layout(c.maxWidth, (p.height * f).roundToInt()) {
                                    // Scaling happens in the graphics layer around the top-left
                                    // corner, so the card stays flush left; clipToBounds then cuts
                                    // off the unscaled child's extra area.
                                    p.placeWithLayer(0, 0) {
                                        scaleX = f
                                        scaleY = f
                                        transformOrigin = TransformOrigin(0f, 0f)
                                    }
                                }
                            }.clipToBounds(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        CompositionFixedScale { SharePoster(content, includeQuestion) }
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        SettingToggle(
                            label = "分享图带上问题",
                            value = includeQuestion,
                        ) {
                            includeQuestion = it
                            // Clears any old result text so it is not read as describing the newly
                            // toggled image.
                            message = ""
                        }
                        GlyphText(
                            text = "关闭时，分享图不包含你输入的问题。",
                            face = Face.BodyStrong,
                            size = AppTheme.fs(12f),
                            color = AppColor.moon2,
                            modifier = Modifier.testTag("share-question-hint"),
                        )
                    }

                    GoldButton(
                        text = if (saving) "正在保存……" else "保存到相册",
                        active = !saving,
                        testTag = "share-save",
                        reduceMotion = model.reduceMotion,
                    ) {
                        // Guards against a second tap arriving before recomposition disables the
                        // button.
                        if (saving) return@GoldButton
                        saving = true
                        message = ""
                        // Asks for a 390×693 logical layout rendered into 1080×1920 pixels, about
                        // 2.77 pixels per dp; the content lambda reads includeQuestion when the
                        // host renders it.
                        capture = CaptureRequest(
                            width = BOARD_W,
                            height = BOARD_H,
                            pixelWidth = PNG_W,
                            pixelHeight = PNG_H,
                            content = {
                                CompositionFixedScale { SharePoster(content, includeQuestion) }
                            },
                        ) { bitmap ->
                            capture = null
                            // Whatever the outcome, capture was already cleared above, so the host
                            // stops rendering; a null bitmap ends the flow with the retry message.
                            if (bitmap == null) {
                                finish("分享图保存未完成，请重试。")
                            } else {
                                // runCatching turns an encoding exception into null, which leads
                                // to the same retry message as a failed capture.
                                val png = runCatching {
                                    ShareExport.png(bitmap, PNG_W, PNG_H)
                                }.getOrNull()
                                if (png == null) {
                                    finish("分享图保存未完成，请重试。")
                                }
                                // On success this opens the confirmation sheet; saving stays true
                                // until the user confirms or cancels.
                                pendingPNG = png
                            }
                        }
                    }

                    if (message.isNotEmpty()) {
                        GlyphText(
                            text = message,
                            face = Face.Body, size = AppTheme.fs(15f), color = AppColor.moon2,
                            modifier = Modifier.testTag("share-message"),
                        )
                    }
                }
            }

            // CaptureHost 用同一内容离屏生成 PNG，不截真实预览。
            CaptureHost(request = capture)
            FixedTopBar(
                title = "分享卦卡",
                onBack = { model.pop() },
                backTag = "share-back",
                backdrop = glassLayer,
                scrollOffset = { scrollState.value },
                backLabel = "返回卦卡",
            )
        },
    )

    // SheetHost 只有在 PNG 字节已经准备好后才开启，保证确认保存立即可用。
    SheetHost(
        visible = pendingPNG != null,
        onDismissRequest = {
            if (pendingPNG != null) {
                // Counts as a cancel only while bytes are still pending; after confirm they are
                // already null, so a dismissal during the write cannot overwrite its result.
                finish("已取消保存")
            }
        },
        tag = "share-confirm",
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GlyphText("保存到相册", face = Face.BodyStrong, size = AppTheme.fs(19f), color = AppColor.moon)
            GlyphText(
                text = if (includeQuestion) "图片将包含你输入的问题。" else "图片不会包含你输入的问题。",
                face = Face.Body, size = AppTheme.fs(13f), color = AppColor.moon2,
            )
            GoldButton(
                text = "保存到相册",
                testTag = "share-confirm-save",
                reduceMotion = model.reduceMotion,
            ) {
                // Taking the bytes and clearing pendingPNG closes the sheet and turns any repeated
                // tap into a no-op.
                val bytes = pendingPNG ?: return@GoldButton
                pendingPNG = null
                scope.launch {
                    try {
                        // check converts a false return into an exception, so a rejected write and
                        // a thrown error both end with the retry message.
                        check(ShareExport.saveToAlbum(context, bytes))
                        finish("已保存到相册")
                    } catch (e: Exception) {
                        finish("分享图保存未完成，请重试。")
                    }
                }
            }
            Box(
                modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)
                    .tap(label = "取消") {
                        // Same ending as dismissing the sheet: drops the bytes, re-enables saving
                        // and reports the cancel.
                        finish("已取消保存")
                    }
                    .testTag("share-confirm-cancel"),
                contentAlignment = Alignment.Center,
            ) {
                GlyphText("取消", face = Face.BodyStrong, size = AppTheme.fs(15f), color = AppColor.moon2)
            }
        }
    }
}

/**
 * The board is about 9:16 (390 × 16/9 ≈ 693.3), matching the 1080×1920 PNG, so the pixel render is
 * a uniform scale-up of the preview.
 */
private const val BOARD_W = 390f
private const val BOARD_H = 693f
private const val PNG_W = 1080
private const val PNG_H = 1920

/** 分享卡。固定逻辑坐标排版，预览和截图共用同一个函数。 */
@Composable
fun SharePoster(
    content: RevealContent,
    includeQuestion: Boolean,
) {
    // Counts code points, not chars: a two-character name uses 50, a four-character name uses 40,
    // so longer names fit the same column height.
    val nameSize = if (content.name.codePointCount(0, content.name.length) > 3) 40f else 50f
    // Falls back to the fixed motto when the toggle is off or the stored question is empty, so the
    // footer line is never blank.
    val question = if (includeQuestion && content.record.questionText.isNotEmpty()) {
        content.record.questionText
    } else {
        "一事一卦，问于心"
    }

    // requiredSize ignores the parent's constraints, so the board is always 390×693 and everything
    // below is placed in these fixed coordinates.
    Box(Modifier.requiredSize(BOARD_W.dp, BOARD_H.dp).clipToBounds()) {
        PageBackground()

        Column(
            Modifier.fillMaxSize().padding(top = 34.dp, bottom = 30.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 抬头：金色题字，横排居中。
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                "柿柿如意".forEach { c ->
                    GlyphText(c.toString(), Face.Display, AppTheme.fs(22f), AppColor.gold,
                        Modifier.height(26.dp))
                }
            }
            GlyphText("${content.lunar} · 铜钱起卦", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3,
                Modifier.padding(top = 6.dp), letterSpacing = AppTheme.fs(1f))

            SilkPaper(
                false,
                Modifier.padding(top = 24.dp).size(276.dp, 492.dp),
                outerInset = 9f, innerInset = 12f, cornerSize = 18f,
            ) {
                // 左上：卦意图。
                val context = LocalContext.current
                // Keyed on content.number; when no image is found, the area is simply left empty.
                val art = remember(content.number) {
                    RevealArtwork.image(context, content.context["hexagram"]["number"].getInt())
                }
                if (art != null) {
                    Image(art, null,
                        modifier = Modifier.offset(26.dp, 26.dp)
                            .size(224.dp, 124.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .border(1f.dp, AppColor.cinnabar.copy(alpha = 0.6f), RoundedCornerShape(3.dp)),
                        contentScale = ContentScale.Crop)
                }

                // 卦名逐字竖排，拼音紧随其右。
                Column(Modifier.offset(30.dp, 166.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start) {
                    // Splitting by code point keeps a character outside the basic plane as one
                    // glyph instead of two broken surrogate halves.
                    content.name.codePoints().toArray().forEach { cp ->
                        GlyphText(String(Character.toChars(cp)), Face.HexName, AppTheme.fs(nameSize),
                            AppColor.silkInk, Modifier.height(nameSize.dp))
                    }
                }
                // Places the pinyin just right of the name column: with nameSize 50, x = 84dp, 4dp
                // past the 30dp start plus the 50dp glyph width.
                VerticalRoman(content.pinyin,
                    Modifier.offset((34f + nameSize).dp, 171.dp),
                    size = 10f, spacing = 3f, length = 190.dp)

                // 象辞与卦辞竖排，靠右排列。
                Row(modifier = Modifier.width(244.dp).offset(y = 166.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
                    verticalAlignment = Alignment.Top) {
                    VerticalClassic(content.xiangci, 10f, 16, 3, AppColor.silkInk2)
                    VerticalClassic(content.guaci, 12f, 10, 2)
                }

                // 左下：卦象、动爻与之卦，贴底排列。
                Column(Modifier.offset(30.dp, 0.dp).size(276.dp - 30.dp, 462.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.Bottom),
                    horizontalAlignment = Alignment.Start) {
                    HexagramGlyph(content.record.values, color = AppColor.silkInk)
                    // Width and maxLines cap the moving-line text at two lines so it cannot push
                    // the hexagram upward.
                    GlyphText(content.moving, Face.BodyStrong, AppTheme.fs(11f), AppColor.silkGold,
                        Modifier.width(86.dp).heightIn(min = 16.dp), lineHeight = AppTheme.fs(16f), maxLines = 2)
                    // The changed-hexagram line appears only when there is a changed name.
                    if (content.changedName.isNotEmpty()) {
                        GlyphText("之卦 ${content.changedName}", Face.HexName, AppTheme.fs(11f), AppColor.silkGold,
                            Modifier.heightIn(min = 16.dp))
                    }
                }
                // 右下：卦序去空白后逐字竖排。
                Column(Modifier.size(246.dp, 462.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.Bottom),
                    horizontalAlignment = Alignment.End) {
                    content.ordinal.filterNot(Char::isWhitespace).forEach { c ->
                        GlyphText(c.toString(), Face.HexName, AppTheme.fs(11f), AppColor.silkGold)
                    }
                }

                // 印：朱色方章。
                Box(modifier = Modifier.offset(116.dp, 418.dp).size(44.dp)
                    .background(AppColor.cinnabar, RoundedCornerShape(4.dp))
                    .border(1.5f.dp, AppColor.cinnabar.copy(alpha = 0.6f), RoundedCornerShape(4.dp)),
                    contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        GlyphText("问", Face.Display, AppTheme.fs(17f), AppColor.silkHi,
                            Modifier.height(18.dp))
                        GlyphText("事", Face.Display, AppTheme.fs(17f), AppColor.silkHi,
                            Modifier.height(18.dp))
                    }
                }
            }

            // Takes all remaining height of the fixed board, pinning the footer to the bottom
            // regardless of how tall the paper section is.
            Spacer(Modifier.weight(1f))

            // 落款：问题与免责声明，左对齐。
            Column(Modifier.fillMaxWidth().padding(horizontal = 34.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start) {
                // Two lines at most, so a long question cannot push the disclaimer off the 693dp
                // board.
                GlyphText(question, Face.Title, AppTheme.fs(12f), AppColor.moon,
                    Modifier.testTag("share-question"), letterSpacing = AppTheme.fs(2f),
                    lineHeight = AppTheme.fs(18f), maxLines = 2)
                GlyphText("内容仅供参考 · 决策请自行判断", Face.BodyStrong, AppTheme.fs(11f), AppColor.moon3)
            }
        }
    }
}

/** 保持当前密度，把字体缩放固定为 1，使排版不随系统字号变化。 */
@Composable
fun CompositionFixedScale(content: @Composable () -> Unit) {
    // Sizes given in sp would otherwise grow with the system font size; keeping the density while
    // forcing fontScale to 1 keeps dp sizes unchanged and stops text from overflowing the fixed
    // board.
    val base = LocalDensity.current
    CompositionLocalProvider(LocalDensity provides Density(base.density, 1f), content = content)
}
