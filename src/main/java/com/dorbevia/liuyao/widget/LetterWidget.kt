/*
 * Draws a six-line divination home-screen widget in a small or a wide layout, rendering every text
 * as a bitmap so custom fonts and exact sizing survive inside RemoteViews. Broadcasts, updates and
 * resizes all go through views, which reads one WidgetState, builds face data through
 * WidgetContent and the engine from AppServices, and chooses a layout by host width. small and
 * wide fill their layouts through text, glyph and open. After each full update the state is passed
 * to WidgetBridge.schedule.
 */
package com.dorbevia.liuyao.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.SizeF
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.createBitmap
import com.dorbevia.liuyao.AppServices
import com.dorbevia.liuyao.MainActivity
import com.dorbevia.liuyao.R
import com.dorbevia.liuyao.theme.AppColorNight
import com.dorbevia.liuyao.theme.AppWidgetLayout
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

class LetterWidget : AppWidgetProvider() {
    /**
     * The custom refresh action and date, time or timezone changes redraw every placed instance of
     * this provider. All other actions go to the base class, which routes the standard widget
     * broadcasts to onUpdate, onAppWidgetOptionsChanged and onDisabled.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            WidgetBridge.ACTION_REFRESH,
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {
                val appWidgetManager = AppWidgetManager.getInstance(context)
                val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, LetterWidget::class.java))
                onUpdate(context, appWidgetManager, ids)
            }
            else -> super.onReceive(context, intent)
        }
    }

    /**
     * The state is read once and shared by every id, so all instances show the same snapshot.
     * Scheduling runs after all instances are updated.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        val widgetState = WidgetBridge.read(context)
        ids.forEach { id ->
            manager.updateAppWidget(id, views(context, widgetState, manager.getAppWidgetOptions(id)))
        }
        WidgetBridge.schedule(context, widgetState)
    }

    /**
     * Called when the host resizes an instance, so only that id is rebuilt, using the new options
     * bundle and freshly read state.
     */
    override fun onAppWidgetOptionsChanged(
        context: Context,
        manager: AppWidgetManager,
        appWidgetId: Int,
        options: Bundle,
    ) {
        manager.updateAppWidget(
            appWidgetId,
            views(context, WidgetBridge.read(context), options),
        )
    }

    /**
     * Runs when the last instance is removed. The schedule is passed a default WidgetState instead
     * of the stored one.
     */
    override fun onDisabled(context: Context) {
        WidgetBridge.schedule(context, WidgetState())
    }

    /**
     * Builds a face outside of any host options. The default widths, 352 for wide and 176 for
     * small, sit on either side of the 250 dp threshold that render uses.
     */
    fun preview(context: Context, wide: Boolean, width: Float = if (wide) AppWidgetLayout.wideWidth else AppWidgetLayout.smallWidth, height: Float = AppWidgetLayout.height): RemoteViews {
        val state = WidgetBridge.read(context)
        val engine = AppServices.get(context).engine
        val data = WidgetContent.data(state, System.currentTimeMillis(), wide, engine)
        return if (wide) wide(context, data, width, height) else small(context, data, width, height)
    }

    /**
     * Builds the views for one instance. On API 31 and later, a non-empty host size list yields
     * one responsive RemoteViews keyed by size. Otherwise a single face is rendered at the
     * reported minimum size.
     */
    private fun views(context: Context, state: WidgetState, options: Bundle?): RemoteViews {
        val engine = AppServices.get(context).engine
        val now = System.currentTimeMillis()
        // Lazy, so each face's data is computed at most once per call and only if some size needs
        // that layout. Both use the same timestamp, so responsive variants agree.
        val smallData = lazy { WidgetContent.data(state, now, false, engine) }
        val wideData = lazy { WidgetContent.data(state, now, true, engine) }
        if (Build.VERSION.SDK_INT >= 31) {
            val sizes = hostSizes(options)
            if (sizes.isNotEmpty()) {
                return RemoteViews(
                    sizes.associateWithTo(linkedMapOf()) { render(context, wideData, smallData, it) },
                )
            }
        }
        // A missing option or a zero or negative value falls back to 176 dp, which renders the
        // small layout.
        val width = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            ?.takeIf { it > 0 }
            ?.toFloat()
            ?: AppWidgetLayout.smallWidth
        val height = options?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
            ?.takeIf { it > 0 }
            ?.toFloat()
            ?: AppWidgetLayout.height
        return render(context, wideData, smallData, SizeF(width, height))
    }

    /**
     * Width of 250 dp or more selects the wide layout. For example, 176 gives small and 352 gives
     * wide. Height only affects sizing inside the chosen layout.
     */
    private fun render(
        context: Context,
        wideData: Lazy<WidgetFaceData>,
        smallData: Lazy<WidgetFaceData>,
        size: SizeF,
    ): RemoteViews = if (size.width >= 250f) wide(context, wideData.value, size.width, size.height) else
        small(context, smallData.value, size.width, size.height)

    /**
     * On API 33 and later the typed overload is used. Non-finite or non-positive sizes and
     * duplicates are dropped, and the list is capped because the size-map RemoteViews constructor
     * accepts at most 16 entries.
     */
    private fun hostSizes(options: Bundle?): List<SizeF> =
        (if (Build.VERSION.SDK_INT >= 33) {
            options?.getParcelableArrayList(
                AppWidgetManager.OPTION_APPWIDGET_SIZES,
                SizeF::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            options?.getParcelableArrayList<SizeF>(AppWidgetManager.OPTION_APPWIDGET_SIZES)
        }).orEmpty()
            .filter { it.width.isFinite() && it.width > 0f && it.height.isFinite() && it.height > 0f }
            .distinct()
            .take(MAX_RESPONSIVE_SIZE_VIEWS)

    /**
     * Content area is the size minus 16 dp padding on each side. Code points, not chars, are
     * counted, so a name with surrogate pairs is measured by visible characters.
     */
    private fun small(context: Context, data: WidgetFaceData, width: Float, height: Float): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_small)
        val contentWidth = width - WIDGET_PADDING_DP * 2
        val characters = maxOf(1, data.name.codePointCount(0, data.name.length))
        val contentHeight = height - WIDGET_PADDING_DP * 2
        // 短高时按比例压缩卦画与留白；名字字号取剩余高度与宽度所容的较小值。
        val chrome = (contentHeight / WIDGET_DESIGN_CONTENT_HEIGHT_DP).coerceIn(0.70f, 1f)
        // Worked example at 176×176 dp: content 144, chrome 144/110 is clamped to 1, remaining
        // 144-34-37 = 73. A four-character name is capped by width at (144-9)/4 = 33.75, so the
        // font is 30. At height 110: content 78, chrome 0.709, remaining about 16.9, so the name
        // shrinks to about 16.9.
        val remainingHeight = contentHeight - 34f * chrome - 37f
        val nameFontSize = minOf(
            NAME_FONT_DESIGN_SP,
            remainingHeight.coerceAtLeast(1f),
            (contentWidth - (characters - 1) * NAME_LETTER_SPACING_DP) / characters,
        ).coerceAtLeast(1f)
        // The title's width leaves room for the glyph, scaled by chrome, plus a 4 dp gap.
        text(views, context, R.id.widget_title, data.title, R.font.noto_serif_sc_semibold, 12f, AppColorNight.gold, contentWidth - TITLE_GLYPH_GAP_DP - GLYPH_WIDTH_DP * chrome, letterSpacingDp = 2f)
        text(views, context, R.id.widget_name, data.name, R.font.huiwen_zhengkai_regular, nameFontSize, AppColorNight.goldHi, contentWidth, letterSpacingDp = NAME_LETTER_SPACING_DP)
        text(views, context, R.id.widget_detail, data.detail, R.font.noto_serif_sc_semibold, 11f, AppColorNight.moon2, contentWidth)
        text(views, context, R.id.widget_date, data.date, R.font.noto_serif_sc_semibold, 11f, AppColorNight.moon3, contentWidth, letterSpacingDp = 1f)
        // The hexagram bitmap is scaled by the same chrome factor as the title allowance, so the
        // two stay consistent.
        views.setImageViewBitmap(R.id.widget_glyph, glyph(context, data.values, chrome))
        views.setContentDescription(R.id.widget_glyph, "六爻卦画")
        views.setOnClickPendingIntent(R.id.widget_root, open(context, data))
        return views
    }

    /**
     * The paper card is clamped to 0..140 dp of the padded height. For example, 176 dp gives 144
     * available and a 140 paper.
     */
    private fun wide(context: Context, data: WidgetFaceData, width: Float, height: Float): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_wide)
        val availableHeight = height - WIDGET_PADDING_DP * 2
        val paperHeight = availableHeight.coerceAtMost(WIDE_PAPER_HEIGHT_DP).coerceAtLeast(0f)
        // The name is split by code points so each visible character becomes one line of the
        // vertical stack, without breaking surrogate pairs.
        val nameCharacters = data.name.codePoints().toArray().map { String(Character.toChars(it)) }
        val nameLines = maxOf(1, nameCharacters.size)
        // Font size fits all stacked lines into the paper: with 4 characters and a 140 paper,
        // (140-16-3×4)/4 = 28, equal to the 28 cap. An empty name still counts as one line.
        val stackedFontSize = minOf(
            WIDE_MAX_STACKED_NAME_FONT_DESIGN_SP,
            (paperHeight - WIDE_STACKED_NAME_VERTICAL_PADDING_DP -
                WIDE_STACKED_NAME_LINE_SPACING_DP * (nameLines - 1)) /
                nameLines,
        ).coerceAtLeast(1f)
        if (Build.VERSION.SDK_INT >= 31) views.setViewLayoutHeight(R.id.widget_paper, paperHeight, TypedValue.COMPLEX_UNIT_DIP)
        // Width left for the right-hand card after padding, the gap and the 92 dp paper. At 352 dp
        // wide this is 352-32-16-92 = 212.
        val cardWidth = width - WIDGET_PADDING_DP * 2 - WIDE_PAPER_CARD_GAP_DP - WIDE_PAPER_WIDTH_DP
        val cast = data.castId.isNotEmpty()
        // Hosts shorter than 144 dp get the compact cast detail (one line, 12 sp) and hide the due
        // hint.
        val shortHeight = height < WIDE_COMPACT_DETAIL_HEIGHT_DP
        val verticalText = nameCharacters.joinToString(separator = "\n")
        text(
            views,
            context,
            R.id.widget_paper_name,
            verticalText,
            R.font.huiwen_zhengkai_regular,
            stackedFontSize,
            AppColorNight.silkInk,
            WIDE_PAPER_WIDTH_DP,
            maxLines = nameLines,
            alignCenterHorizontally = true,
            lineGapDp = WIDE_STACKED_NAME_LINE_SPACING_DP,
        )
        views.setContentDescription(R.id.widget_paper, data.name)
        // Below 136 dp of card width the title and date shrink. At 212 dp, rightWidth is 204, the
        // date gets 204×0.44 ≈ 89.8 dp and the title gets the remaining ≈ 114.2 dp.
        val compactCard = cardWidth < WIDE_COMPACT_CARD_WIDTH_DP
        val rightWidth = cardWidth - WIDE_RIGHT_CARD_HORIZONTAL_PADDING_DP
        val dateWidth = rightWidth * WIDE_DATE_WIDTH_RATIO
        text(
            views,
            context,
            R.id.widget_title,
            data.title,
            R.font.noto_serif_sc_semibold,
            if (compactCard) 10f else 12f,
            if (cast) AppColorNight.cinnabarHi else AppColorNight.gold,
            rightWidth - dateWidth,
            letterSpacingDp = if (compactCard) 1f else 2f,
        )
        text(views, context, R.id.widget_date, data.date, R.font.noto_serif_sc_semibold, if (compactCard) 10f else 11f, AppColorNight.moon3, dateWidth)
        // Cast and short gives 12. No cast gives 16. Cast and tall scales with height: 176 dp
        // leaves 144 available, (144-88.5)/2.8 ≈ 19.8, clamped to 16. 150 dp gives ≈ 10.5, clamped
        // to 11.
        val desiredDetailSize = if (cast && shortHeight) {
            WIDE_CAST_COMPACT_DETAIL_FONT_SIZE_SP
        } else if (!cast) {
            WIDE_DETAIL_FONT_DESIGN_SP
        } else {
            // 题面字号随可用高度线性放大
            ((availableHeight - 88.5f) / 2.8f).coerceIn(11f, WIDE_DETAIL_FONT_DESIGN_SP)
        }
        // Sizes of 12 sp or less switch the detail to the serif face.
        val serifDetail = desiredDetailSize <= WIDE_CAST_COMPACT_DETAIL_FONT_SIZE_SP
        val detailFontFamily = if (serifDetail) {
            R.font.noto_serif_sc_semibold
        } else {
            R.font.zcool_xiaowei_regular
        }
        text(
            views,
            context,
            R.id.widget_detail,
            data.detail,
            detailFontFamily,
            desiredDetailSize,
            AppColorNight.moon,
            cardWidth,
            letterSpacingDp = 1f,
            maxLines = if (cast && shortHeight) 1 else 2,
        )
        // A cast shows the two due buttons instead of the generic hint. The due hint also needs
        // the taller layout.
        views.setViewVisibility(R.id.widget_due_actions, if (cast) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.widget_hint, if (cast) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.widget_due_hint, if (cast && !shortHeight) View.VISIBLE else View.GONE)
        text(views, context, R.id.widget_hint, "读一读，再出门", R.font.noto_serif_sc_semibold, 11f, AppColorNight.moon3, cardWidth)
        views.setOnClickPendingIntent(R.id.widget_root, open(context, data))
        // Each clickable view gets its own request code. With FLAG_UPDATE_CURRENT, views sharing a
        // code and an equal intent would end up with the same PendingIntent.
        views.setOnClickPendingIntent(R.id.widget_paper, open(context, data, requestCode = 1))
        if (cast) {
            views.setOnClickPendingIntent(R.id.widget_detail, open(context, data, requestCode = 4))
            text(views, context, R.id.widget_due_hint, "点开回看当时的问题", R.font.noto_serif_sc_semibold, 11f, AppColorNight.moon3, cardWidth)
            text(views, context, R.id.widget_progress, "有进展", R.font.noto_serif_sc_semibold, 12f, AppColorNight.onGold, WIDE_DUE_BUTTON_WIDTH_DP, letterSpacingDp = 1f)
            text(views, context, R.id.widget_unchanged, "没变化", R.font.noto_serif_sc_semibold, 12f, AppColorNight.gold, WIDE_DUE_BUTTON_WIDTH_DP, letterSpacingDp = 1f)
            views.setOnClickPendingIntent(R.id.widget_progress, open(context, data, outcome = "progress", requestCode = 2))
            views.setOnClickPendingIntent(R.id.widget_unchanged, open(context, data, outcome = "unchanged", requestCode = 3))
        }
        return views
    }

    /**
     * Text is laid out with StaticLayout at the given dp width and sp size times density, ending
     * with an ellipsis after maxLines, then drawn into a bitmap that is set on an image view.
     */
    private fun text(
        views: RemoteViews,
        context: Context,
        id: Int,
        value: String,
        fontRes: Int,
        rawTextSize: Float,
        color: Color,
        width: Float,
        letterSpacingDp: Float = 0f,
        maxLines: Int = 1,
        alignCenterHorizontally: Boolean = false,
        lineGapDp: Float = 0f,
    ) {
        val density = context.resources.displayMetrics.density
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ResourcesCompat.getFont(context, fontRes)
            textSize = rawTextSize * density
            // letterSpacing 是相对字号的比率；控件里最终生效为“比率 × 实际 sp”。
            letterSpacing = if (rawTextSize > 0f) letterSpacingDp / rawTextSize else 0f
            this.color = color.toArgb()
        }
        // At least one pixel, so a zero or negative width cannot break the layout builder.
        val allocatedWidthPixels = max(1, (width * density).roundToInt())
        val textLayout = StaticLayout.Builder
            .obtain(value, 0, value.length, paint, allocatedWidthPixels)
            .setMaxLines(maxLines)
            .setEllipsize(TextUtils.TruncateAt.END)
            .setAlignment(
                if (alignCenterHorizontally) Layout.Alignment.ALIGN_CENTER else Layout.Alignment.ALIGN_NORMAL,
            )
            .setIncludePad(false)
            .setLineSpacing(lineGapDp * density, 1f)
            .build()
        // 非居中文本的位图宽度收窄到最宽的一行。
        val bitmapWidth = if (alignCenterHorizontally) {
            allocatedWidthPixels
        } else {
            (0 until textLayout.lineCount)
                .maxOfOrNull { textLayout.getLineWidth(it) }
                ?.let(::ceil)
                ?.toInt()
                ?.coerceIn(1, allocatedWidthPixels)
                ?: 1
        }
        // Height is also held to at least one pixel, since an empty string can produce a
        // zero-height layout.
        val bitmap = createBitmap(bitmapWidth, max(1, textLayout.height))
        textLayout.draw(Canvas(bitmap))
        views.setImageViewBitmap(id, bitmap)
        // The content description carries the full string, because the bitmap may show an
        // ellipsized version.
        views.setContentDescription(id, value)
    }

    /**
     * Draws one bar per value, stacked with fixed spacing. Odd values are solid bars and even
     * values are split into two segments with a 4 dp gap.
     */
    private fun glyph(context: Context, values: List<Int>, chrome: Float): Bitmap {
        val density = context.resources.displayMetrics.density
        // From here on, scale is pixels per dp, combining density with
        // the chrome factor.
        val scale = density * chrome
        val lineWidth = GLYPH_WIDTH_DP * scale
        val gap = GLYPH_GAP_DP * scale
        val thickness = GLYPH_THICKNESS_DP * scale
        val radius = GLYPH_RADIUS_DP * scale
        // For six values at density 2 and chrome 1: gap is 6 px, so 6×6 + 5×6 = 66 px tall and 44
        // px wide.
        val graphicHeight = values.size * gap + (values.size - 1) * gap
        val bitmap = createBitmap(lineWidth.roundToInt().coerceAtLeast(1), graphicHeight.roundToInt().coerceAtLeast(1))
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AppColorNight.gold.toArgb() }

        // Reversed, so the last value in the list is drawn at the top and the first at the bottom.
        // Rows step by thickness plus gap, 12 px in the example above.
        values.reversed().forEachIndexed { index, value ->
            val top = index * (thickness + gap)
            val bottom = top + thickness
            if (value % 2 == 1) {
                canvas.drawRoundRect(RectF(0f, top, lineWidth, bottom), radius, radius, paint)
            } else {
                // Each yin half is (44-8)/2 = 18 px in the example, leaving an 8 px gap in the
                // middle.
                val segment = (lineWidth - YIN_SEGMENT_GAP_DP * scale) / 2f
                canvas.drawRoundRect(RectF(0f, top, segment, bottom), radius, radius, paint)
                canvas.drawRoundRect(RectF(lineWidth - segment, top, lineWidth, bottom), radius, radius, paint)
            }
        }
        return bitmap
    }

    /**
     * Every target opens MainActivity with a link built from the cast id and an outcome. Clicks
     * that pass no outcome still carry "progress".
     */
    private fun open(context: Context, data: WidgetFaceData, outcome: String = "progress", requestCode: Int = 0): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, WidgetContent.link(data.castId, outcome), context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The immutable flag leaves the host unable to change the intent.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    private companion object {
        /**
         * Upper limit for the size-map RemoteViews constructor, enforced in hostSizes.
         */
        private const val MAX_RESPONSIVE_SIZE_VIEWS = 16

        private const val WIDGET_PADDING_DP = 16f
        private const val WIDGET_DESIGN_CONTENT_HEIGHT_DP = 110f
        private const val WIDE_PAPER_HEIGHT_DP = 140f

        private const val NAME_LETTER_SPACING_DP = 3f
        private const val NAME_FONT_DESIGN_SP = 30f
        private const val TITLE_GLYPH_GAP_DP = 4f
        private const val GLYPH_WIDTH_DP = 22f
        private const val GLYPH_GAP_DP = 3f
        private const val GLYPH_THICKNESS_DP = 3f
        private const val GLYPH_RADIUS_DP = 1f

        private const val WIDE_PAPER_WIDTH_DP = 92f
        private const val WIDE_PAPER_CARD_GAP_DP = 16f
        private const val WIDE_DATE_WIDTH_RATIO = 0.44f
        private const val WIDE_RIGHT_CARD_HORIZONTAL_PADDING_DP = 8f
        private const val WIDE_STACKED_NAME_VERTICAL_PADDING_DP = 16f
        private const val WIDE_MAX_STACKED_NAME_FONT_DESIGN_SP = 28f
        private const val WIDE_STACKED_NAME_LINE_SPACING_DP = 4f

        private const val WIDE_COMPACT_DETAIL_HEIGHT_DP = 144f
        private const val WIDE_COMPACT_CARD_WIDTH_DP = 136f
        private const val WIDE_DETAIL_FONT_DESIGN_SP = 16f
        private const val WIDE_CAST_COMPACT_DETAIL_FONT_SIZE_SP = 12f
        private const val WIDE_DUE_BUTTON_WIDTH_DP = 60f

        private const val YIN_SEGMENT_GAP_DP = 4f
    }
}
