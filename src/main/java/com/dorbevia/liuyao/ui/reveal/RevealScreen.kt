package com.dorbevia.liuyao.ui.reveal

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.engine.flag
import com.dorbevia.liuyao.engine.get
import com.dorbevia.liuyao.engine.int
import com.dorbevia.liuyao.engine.text
import com.dorbevia.liuyao.model.AppModel
import com.dorbevia.liuyao.model.Motion
import com.dorbevia.liuyao.model.RevealCitationSelection
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppHaptics
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.AppLifecycle
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.LocalServices
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop
import com.dorbevia.liuyao.ui.common.tap
import com.dorbevia.liuyao.ui.reading.ReadingCollapse
import com.dorbevia.liuyao.ui.reading.RegisterSilkTarget
import com.dorbevia.liuyao.ui.reading.SilkAnchor
import com.dorbevia.liuyao.ui.reading.rememberSilkAnchor
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The reveal page: the silk card of the current record, unfurling when it is new, turning over to
// its chart (lines and classics), with the back bar and the seal that continues to the reading.
@Composable
fun RevealScreen() {
    val model = LocalModel.current
    val services = LocalServices.current
    val record = model.current ?: return PageFrame(modifier = Modifier.testTag("page-reveal")) {}
    val scope = rememberCoroutineScope()
    val content = remember(record.id, model.settings.tradNames) { RevealContent(model.engine, record, model.settings.tradNames) }
    val active = AppLifecycle.windowActive
    val reduced = model.reduceMotion
    val inherited = remember { model.castRevealHandoff != null }
    val entrance = remember { RevealAnimator(scope, model.pendingRevealOrdinal, reduced, inherited) }
    val citation = remember { model.revealCitation }
    var back by remember { mutableStateOf(citation.opensBack) }
    val flipping = remember { mutableStateOf(false) }
    val flipJob = remember { mutableStateOf<Job?>(null) }
    val turn = remember { Animatable(0f) }
    val cited = remember { BringIntoViewRequester() }
    val anchor = rememberSilkAnchor(false, content.name)
    RegisterSilkTarget(anchor, back)
    val scale = AppTheme.fontScale()
    // Opened from the reading's strip when the reading lies beneath: back and the seal return there.
    val fromStrip = model.path.getOrNull(model.path.lastIndex - 1) == Route.reading
    val layer = rememberGlassBackdrop()
    val scroll = rememberScrollState()
    entrance.cue = { cue ->
        services.feedback.haptic.play(when (cue) { "unfurl" -> AppHaptics.reveal; "slide" -> AppHaptics.revealUnfurl; else -> AppHaptics.revealEcho })
    }
    LaunchedEffect(entrance) {
        // A new reveal strikes the qing at once and unfurls the silk with the card.
        if (entrance.isNew && active) services.feedback.sound.reveal(Motion.ms(if (inherited) 0 else (entrance.duration * 0.2).toInt()).toLong())
        entrance.start(active)
        model.consumeReveal()
    }
    // Leaving the reveal cancels the flip job and pauses the entrance animation.
    DisposableEffect(entrance) { onDispose { flipJob.value?.cancel(); entrance.pause() } }
    LaunchedEffect(back) { if (back && citation.scrollId != null) cited.bringIntoView() }
    val flip = {
        if (!flipping.value) {
            flipping.value = true
            services.feedback.haptic.play(AppHaptics.flip)
            flipJob.value = scope.launch {
                try {
                    turn.animateTo(90f, tween(Motion.ms(if (reduced) 0 else 180)))
                    back = !back
                    turn.snapTo(-90f)
                    turn.animateTo(0f, tween(Motion.ms(if (reduced) 0 else 180)))
                } finally { flipping.value = false }
            }
        }
    }
    PageFrame(modifier = Modifier.testTag("page-reveal")) {
        Column(
            Modifier.fillMaxSize().captureBackdrop(layer).verticalScroll(scroll)
                .padding(top = fixedTopBarHeight() + 8.dp, bottom = 40.dp).testTag("reveal-scroll"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GlyphText(content.lunar, Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3, Modifier.alpha(entrance.sweep.value))
            Box(
                Modifier.width(300.dp).heightIn(min = 470.dp)
                    .graphicsLayer { rotationY = turn.value; alpha = entrance.entranceOpacity.value; cameraDistance = 12f * density }
                    .clip(RevealClipShape(entrance.unfurl.value, 235f))
                    .then(anchor.modifier())
                    .tap(!flipping.value && !entrance.revealing, if (back) "翻回卦面" else "翻面看排盘") { flip() }
                    .testTag("reveal-card"),
            ) {
                SilkPaper(back, Modifier.matchParentSize(), frameOpacity = entrance.frameInk.value) {}
                if (back) RevealChart(content, citation, cited) else RevealFace(content, anchor, entrance)
            }
            Box(contentAlignment = Alignment.Center) {
                Box(
                    Modifier.size(64.dp).graphicsLayer {
                        scaleX = 1f + entrance.halo.value * 0.6f; scaleY = scaleX; alpha = entrance.haloOpacity.value
                    }.border(2.dp, AppColor.cinnabar, RoundedCornerShape(6.dp)),
                )
                ReadingSeal(services.network.online, reduced, Modifier.alpha(entrance.sealInk.value)) {
                    if (fromStrip) goBack(true, model, anchor, scale, flipping)
                    else ReadingCollapse.move(anchor, !reduced && scale <= 1f) { model.push(Route.reading) }
                }
            }
        }
        FixedTopBar(
            title = "卦象",
            onBack = { goBack(fromStrip, model, anchor, scale, flipping) },
            backTag = "reveal-back",
            backdrop = layer,
            scrollOffset = { scroll.value },
        )
        // Touches wait until the entrance has played.
        if (entrance.revealing) Box(Modifier.fillMaxSize().pointerInput(Unit) { swallowTouches() })
    }
}

// The front of the card: artwork, the name with its pinyin, the classics, the glyph with its
// moving lines and changed hexagram, and the ordinal, laid out as on the share poster.
@Composable
private fun RevealFace(content: RevealContent, anchor: SilkAnchor, entrance: RevealAnimator) {
    val nameSize = if (content.name.length > 3) 40f else 50f
    Box(Modifier.size(300.dp, 470.dp)) {
        Artwork(content.number, content.shortName, content.name, Modifier.offset(21.dp, 22.dp))
        Column(
            Modifier.offset(30.dp, 190.dp).alpha(entrance.nameInk.value)
                .semantics { contentDescription = content.name }.testTag("reveal-name"),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            content.name.forEachIndexed { i, c ->
                GlyphText(c.toString(), Face.HexName, AppTheme.fs(nameSize), AppColor.silkInk, anchor.name[i].modifier())
            }
        }
        VerticalRoman(content.pinyin, Modifier.offset((34f + nameSize).dp, 195.dp), size = 10f, length = 190.dp)
        Row(
            Modifier.width(270.dp).offset(y = 190.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
        ) {
            VerticalClassic(content.xiangci, 10f, 16, 3, AppColor.silkInk2)
            VerticalClassic(content.guaci, 12f, 10, 2)
        }
        Column(Modifier.offset(30.dp, 0.dp).size(240.dp, 440.dp), Arrangement.spacedBy(6.dp, Alignment.Bottom)) {
            HexagramGlyph(content.record.values, anchor.glyph.modifier(), color = AppColor.silkInk)
            GlyphText(content.movingToChanged, Face.BodyStrong, AppTheme.fs(11f), AppColor.silkGold, Modifier.width(140.dp))
        }
        Column(Modifier.size(270.dp, 440.dp), Arrangement.spacedBy(2.dp, Alignment.Bottom), Alignment.End) {
            content.ordinal.filterNot(Char::isWhitespace).forEach { GlyphText(it.toString(), Face.HexName, AppTheme.fs(11f), AppColor.silkGold) }
        }
    }
}

// The back of the card: the chart headline, the six lines from the top with their stem-branch
// labels and texts, moving lines in cinnabar, then the classic texts. A cited line or classic
// carries the requester that scrolls it into view.
@Composable
private fun RevealChart(content: RevealContent, citation: RevealCitationSelection, cited: BringIntoViewRequester) {
    val ink = if (AppColor.isLight) AppColor.silkInk else AppColor.moon
    val at = { id: String -> if (id == citation.scrollId) Modifier.bringIntoViewRequester(cited) else Modifier }
    Column(Modifier.fillMaxWidth().padding(28.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        GlyphText(content.headline, Face.BodyStrong, AppTheme.fs(12f), ink, Modifier.testTag("reveal-headline"))
        content.lines.forEach { line ->
            val id = "reveal-line-${line["index"].int}"
            Column(at(id).testTag(id)) {
                GlyphText(content.lineTitle(line), Face.BodyStrong, AppTheme.fs(13f), if (line["moving"].flag) AppColor.cinnabar else ink)
                GlyphText(line["text"].text, Face.Body, AppTheme.fs(12f), ink)
            }
        }
        Column(at("reveal-classics-start").testTag("reveal-classics-start"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            GlyphText("卦辞　${content.guaci}", Face.Body, AppTheme.fs(12f), ink)
            GlyphText("象曰　${content.xiangci}", Face.Body, AppTheme.fs(12f), ink)
            if (content.changedName.isNotEmpty()) GlyphText("之卦 ${content.changedName}　${content.changedGuaci}", Face.Body, AppTheme.fs(12f), ink)
            if (content.useText.isNotEmpty()) GlyphText(content.useText, Face.Body, AppTheme.fs(12f), ink)
        }
    }
}

// Back from the card: folded into the reading's strip when the reading lies beneath, otherwise
// one step back; ignored while the card is turning over.
internal fun goBack(fromStrip: Boolean, model: AppModel, anchor: SilkAnchor, scale: Float, flipping: MutableState<Boolean>) {
    if (flipping.value) return
    if (fromStrip) ReadingCollapse.move(anchor, scale <= 1f, returning = true) { model.pop() } else model.pop()
}
