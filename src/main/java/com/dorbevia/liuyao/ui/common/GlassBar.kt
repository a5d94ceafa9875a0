/*
 * Draws a frosted-glass top bar for Compose screens. rememberGlassBackdrop makes a GraphicsLayer
 * only on API 31 and above, and captureBackdrop records the page content into it. GlassBarSurface
 * redraws that layer blurred under a tint; with no layer it shows only a denser tint. FixedTopBar
 * fades this surface in as the scroll offset grows and puts DetailBarRow below the top safe inset.
 * Callers must pass the same layer to captureBackdrop and to the bar.
 */
package com.dorbevia.liuyao.ui.common

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppDecor
import com.dorbevia.liuyao.theme.AppSize
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText

@Composable
fun rememberGlassBackdrop(): GraphicsLayer? {
  // Blur through renderEffect needs API 31, so older releases get null, and every consumer falls
  // back to the plain tint.
  return if (Build.VERSION.SDK_INT >= 31) rememberGraphicsLayer() else null
}

fun Modifier.captureBackdrop(layer: GraphicsLayer?): Modifier {
  return this.then(
    if (layer == null) {
      Modifier
    } else {
      // The content is recorded into the layer and then the layer is drawn here, so the content
      // still shows on screen once; without drawLayer it would be captured but not displayed.
      Modifier.drawWithContent { layer.record { this@drawWithContent.drawContent() }; drawLayer(layer) }
    },
  )
}

@Composable
fun BoxScope.GlassBarSurface(
  layer: GraphicsLayer?,
  opacity: () -> Float,
  bottom: Boolean = false,
) {
  // Opacity is read inside graphicsLayer, so a changing scroll offset updates alpha at draw time
  // rather than forcing recomposition.
  Box(
    Modifier
      .matchParentSize()
      .graphicsLayer { alpha = opacity() }
      .clipToBounds(),
  ) {
    if (layer != null) {
      // An opaque ink base under the blurred sample keeps the bar from showing through where the
      // blur thins out.
      Box(Modifier.matchParentSize().background(AppColor.ink))
      Box(
        Modifier
          .matchParentSize()
          .graphicsLayer {
            val px = AppDecor.glassBlur.dp.toPx()
            renderEffect = BlurEffect(px, px, TileMode.Clamp)
          }
          .drawWithContent {
            // Align the captured backdrop's bottom edge with this bar when sampling from the bottom.
            val yOffset = if (bottom) size.height - layer.size.height else 0f
            // For example, a 100px bar sampling a 2000px backdrop from the bottom shifts by
            // -1900px and shows the backdrop's last 100px.
            drawContext.transform.translate(0f, yOffset)
            // The translate is undone in finally, so later drawing is never left shifted even if
            // drawLayer throws.
            try { drawLayer(layer) } finally { drawContext.transform.translate(0f, -yOffset) }
          },
      )
    }
    Box(
      Modifier
        .matchParentSize()
        .background(if (layer == null) AppColor.inkGlass.copy(alpha = 0.94f) else AppColor.inkGlass)
        .then(if (bottom) Modifier else Modifier.bottomRule(0.14f)),
    )
  }
}

@Composable
fun fixedTopBarHeight(): Dp = topSafe() + AppSize.touchMin

/** 固定顶栏；滚动距离只影响背景透明度。 */
@Composable
fun FixedTopBar(
  title: String,
  onBack: () -> Unit,
  backTag: String,
  backdrop: GraphicsLayer?,
  scrollOffset: () -> Int,
  modifier: Modifier = Modifier,
  backLabel: String = "返回",
  backEnabled: Boolean = true,
  trailing: @Composable () -> Unit = {},
) {
  // At density 2 the threshold is 48px: offset 0 gives alpha 0, 24px gives 0.5, and 48px or more
  // gives 1.
  val threshold = with(LocalDensity.current) { 24.dp.toPx() }
  Box(
    modifier
      .fillMaxWidth()
      .height(fixedTopBarHeight() + AppDecor.barRuleGap.dp)
      .testTag("fixed-top-bar"),
  ) {
    GlassBarSurface(backdrop, opacity = {
      (scrollOffset().toFloat() / threshold).coerceIn(0f, 1f)
    })
    DetailBarRow(
      title = title,
      onBack = onBack,
      backTag = backTag,
      backLabel = backLabel,
      backEnabled = backEnabled,
      modifier = Modifier.align(Alignment.TopCenter).padding(top = topSafe()),
      trailing = trailing,
    )
  }
}

@Composable
fun DetailBarRow(
  title: String,
  onBack: () -> Unit,
  backTag: String,
  backLabel: String,
  modifier: Modifier = Modifier,
  backEnabled: Boolean = true,
  trailing: @Composable () -> Unit = {},
) {
  val backOutset = AppDecor.iconShift(AppSize.iconButton, 17.dp)
  Box(
    modifier
      .fillMaxWidth()
      .height(AppSize.touchMin)
      .padding(horizontal = AppSpace.pageGutter - backOutset),
  ) {
    CircleIconButton(
      glyph = "back",
      label = backLabel,
      modifier = Modifier.align(Alignment.CenterStart),
      tag = backTag,
      enabled = backEnabled,
      onClick = onBack,
    )
    GlyphText(
      text = title,
      face = Face.uiTitle,
      size = AppTheme.fs(15f),
      color = AppColor.gold,
      modifier = Modifier.align(Alignment.Center).padding(horizontal = AppSize.iconButton),
      letterSpacing = AppTheme.fs(AppDecor.track(4f)),
      textAlign = TextAlign.Center,
      maxLines = 1,
    )
    Box(Modifier.align(Alignment.CenterEnd), contentAlignment = Alignment.Center) { trailing() }
  }
}
