/*
 * Shows one of three detail pages, for widgets, privacy or about, chosen by the route passed in.
 * MoreDetailScreen works out the title and picks a content function, which emits its text into the
 * screen's scrolling column through the ColumnScope it receives. The column records a glass
 * backdrop, and the fixed top bar is handed that backdrop, a live scroll offset and a back action
 * that pops the model. Paragraph, Heading and Caption keep text styling uniform, each with a line
 * height of 1.9 times its font size. AssetImage decodes bundled pictures once per path.
 */
package com.dorbevia.liuyao.ui.profile

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.theme.AppColor
import com.dorbevia.liuyao.theme.AppSpace
import com.dorbevia.liuyao.theme.AppTheme
import com.dorbevia.liuyao.theme.Face
import com.dorbevia.liuyao.theme.GlyphText
import com.dorbevia.liuyao.ui.common.FixedTopBar
import com.dorbevia.liuyao.ui.common.GoldButton
import com.dorbevia.liuyao.ui.common.LocalModel
import com.dorbevia.liuyao.ui.common.PageFrame
import com.dorbevia.liuyao.ui.common.captureBackdrop
import com.dorbevia.liuyao.ui.common.fixedTopBarHeight
import com.dorbevia.liuyao.ui.common.rememberGlassBackdrop

@Composable
fun MoreDetailScreen(route: Route, widgetPinAction: (() -> Unit)? = null) {
    val model = LocalModel.current
    // Any route other than widgets or privacy falls to the about title, and the content branch
    // below makes the same split, so both must change together.
    val title = when (route) {
        Route.widgets -> "桌面组件"
        Route.privacy -> "隐私声明"
        else -> "关于柿柿如意"
    }
    val scroll = rememberScrollState()
    val backdrop = rememberGlassBackdrop()
    // The measured bar height is added to the column's top padding so the first content starts
    // 16dp below the overlaid bar instead of under it.
    val top = fixedTopBarHeight()
    PageFrame(modifier = Modifier.testTag("page-more-detail")) {
        // The backdrop is captured before verticalScroll, which lets the top bar's glass effect
        // sample whatever content is currently behind it.
        Column(Modifier.fillMaxSize().captureBackdrop(backdrop).verticalScroll(scroll).padding(start = AppSpace.pageGutter, top = top + 16.dp, end = AppSpace.pageGutter, bottom = AppSpace.s32).testTag("more-detail-scroll"), verticalArrangement = Arrangement.spacedBy(AppSpace.s24)) {
            when (route) {
                // widgetPinAction is only used on this branch; a null value hides the pin button
                // and leaves just the manual steps.
                Route.widgets -> WidgetsContent(this, widgetPinAction)
                Route.privacy -> PrivacyContent(this)
                else -> AboutContent(this)
            }
        }
        // The scroll offset is passed as a lambda, so scroll.value is read only when the top bar
        // invokes it.
        FixedTopBar(title, { model.pop() }, backTag = "page-back", backdrop = backdrop, scrollOffset = { scroll.value })
    }
}

@Composable
fun Paragraph(value: String) {
    // Body text at 15 with a 28.5 line height (15 × 1.9), the same style Contact repeats for its
    // company line.
    GlyphText(value, Face.Body, AppTheme.fs(15f), AppColor.moon2, Modifier.fillMaxWidth(), lineHeight = AppTheme.fs(28.5f))
}

@Composable
fun Heading(value: String) {
    // The top padding of s12 sets each heading apart from the paragraph before it, on top of the
    // parent column's own spacing.
    GlyphText(value, Face.uiTitle, AppTheme.fs(14f), AppColor.gold, Modifier.fillMaxWidth().padding(top = AppSpace.s12), lineHeight = AppTheme.fs(26.6f))
}

@Composable
private fun Caption(text: String, modifier: Modifier = Modifier) {
    // The modifier is extended with fillMaxWidth, so callers can add a test tag without losing
    // full width.
    GlyphText(text, Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3, modifier.fillMaxWidth(), lineHeight = AppTheme.fs(22.8f))
}

@Composable
private fun AssetImage(path: String, modifier: Modifier, desc: String) {
    val ctx = LocalContext.current
    // Keyed on path, the bitmap is decoded only when the path changes, not on every recomposition;
    // use closes the asset stream even if decoding fails.
    val img = remember(path) { ctx.assets.open("media/$path").use { BitmapFactory.decodeStream(it)?.asImageBitmap() } }
    // If decodeStream returns null, nothing is drawn and no space is reserved.
    img?.let { Image(it, desc, modifier, contentScale = ContentScale.Crop) }
}

@Composable
private fun AboutContent(c: ColumnScope) {
    with(c) {
        // This nested column centres the icon, slogan and version line, while the paragraphs after
        // it stay left-aligned in the outer column.
        Column(Modifier.fillMaxWidth().padding(top = AppSpace.s16, bottom = AppSpace.s24).testTag("about-intro"), verticalArrangement = Arrangement.spacedBy(AppSpace.s12), horizontalAlignment = Alignment.CenterHorizontally) {
            AssetImage("shishi_start.png", Modifier.size(72.dp).clip(RoundedCornerShape(18.dp)), "柿柿如意图标")
            GlyphText("愿心有所安，事有所向", Face.uiTitle, AppTheme.fs(22f), AppColor.gold, lineHeight = AppTheme.fs(41.8f), textAlign = TextAlign.Center)
            // The version shown here is a fixed string and does not come from package info.
            GlyphText("柿柿如意 · 1.1.0", Face.BodyStrong, AppTheme.fs(12f), AppColor.moon3)
        }
        Paragraph("有些心事，放在心里很久，开口时却只剩一句：“接下来，该怎么办？”")
        Paragraph("柿柿如意想为这样的时刻，留一个安静的地方。写下一件牵挂的事，静一静，摇一卦。读一读古老的文字，试着换个角度，看看眼前的处境。")
        Heading("把心事，问得清楚一些")
        Paragraph("一事一卦，给一件事留出认真想一想的空间。把在意的、犹豫的写下来，也许会慢慢看清，自己还有哪些选择。")
        Heading("读过之后，回到自己的生活")
        Paragraph("我们借传统文化中的卦象与文字，为思考提供一些线索。解读由 AI 生成，可能理解偏了，也可能说错，无法预知未来。读到有启发的地方，可以留一留，再结合眼前的事实，自己作判断。")
        Paragraph("这里适合文化阅读与自我整理。涉及医疗、法律、投资等重要事情，仍需寻求相应的专业意见，不能把解读作为决策依据。")
        Heading("给自己留一步，也留一份回看")
        Paragraph("如果读完后，有了一件愿意尝试的小事，就把它记下来。过些日子，再回来写写近况。有进展、暂时没变化，或是已经放下，都可以如实记下。")
        Paragraph("那些当时的想法、后来发生的事，放在一起，就成了一份属于自己的记录。愿你回看时，能看见事情的变化，也看见自己走过的路。")
        Heading("古籍与致谢")
        Paragraph("经文来自维基文库《周易》及《周易正义》，由维基文库贡献者转录，部分文字经对照调整。古籍原文属公有领域；转录遵循 CC BY-SA 4.0，供文化阅读。")
        Caption("zh.wikisource.org/wiki/周易\ncreativecommons.org/licenses/by-sa/4.0/", Modifier.testTag("about-sources"))
        Contact()
    }
}

@Composable
fun PrivacyBody() {
    // Public and free of any ColumnScope, so it can be placed in any layout; here it feeds
    // PrivacyContent.
    Paragraph("心事属于你。下面说明哪些内容留在设备里，以及什么时候会发送给解读服务。")
    Heading("留在这台设备上的记录")
    Paragraph("问题、补充情况、排盘、解读、追问、行动记录与回执保存在本机。删除卦例时，会一并删除对应的本地追问、行动记录和回执。")
    Heading("什么时候会发送内容")
    Paragraph("卦成后进入心意澄清时，会将原问题发送给解读服务，用于生成澄清提问。选好重点后，服务可能再问一句。开始解卦或提交追问时，相应问题、补充情况、排盘及已有解读会发送给解读服务。")
    Paragraph("追问还会发送已保存的行动记录，帮助理解你准备做的一步。单独保存行动记录不会发起解读。")
    Heading("按住说话")
    Paragraph("首次使用时会询问是否同意云端转写，并申请麦克风权限。按住期间的录音和卦名术语经自有服务发送给腾讯云实时转成文字；上滑取消会停止转写。应用和自有服务不保存录音。也可以一直使用键盘，或在系统设置中撤回麦克风权限。")
    Heading("AI 人声朗读")
    Paragraph("选择听解读或开启回复播报时，会先征求同意，再将需要朗读的解读文字经自有服务发送给腾讯云合成语音。朗读不扣解卦次数，追问页右上角可以关闭播报。")
    Heading("每日免费提问额度")
    Paragraph("首解与追问每日共 10 次，生成失败不扣次数，北京时间零点更新。应用发送随机生成的匿名安装标识，服务端仅保存其摘要、每日次数及短期进行中状态，用于额度和重试保护；不使用硬件设备标识。额度记录不包含问题原文或解读正文；后续请求时清理两日前的计数。")
    Heading("分享与桌面组件")
    Paragraph("分享默认不包含问题原文。桌面组件用于展示每日读卦或待复盘内容；将组件添加至桌面前，请留意桌面可能被他人看到。")
    Heading("你主动设置的提醒")
    Paragraph("设置复盘提醒时，应用会在取得权限后向系统日历创建日程。日程仅含通用提醒文案，不含问题原文或解读内容。你可以在应用内修改提醒，也可以在系统日历中管理日程。")
    Heading("Android 系统权限")
    Paragraph("网络与网络状态：用于在线解读、语音转写、追问、额度查询与首页示例问题。振动：用于掷钱、落印等触感反馈。以上为系统普通权限，安装即授予，不读取任何个人信息。")
    Paragraph("日历：仅在你选择复盘日期时请求，用于在应用自建的本地日历「柿柿如意」中创建、修改、取消提醒；不读取或修改你其他日历中的内容。拒绝后仍可在应用内记录复盘日期。")
    Paragraph("运动传感器：开启“摇一摇”或摇卦时用于感知摇动与倾斜，数据只在本机即时使用、不保存、不上传，无需单独授权。保存卦卡图片到相册时使用系统媒体库写入，不读取你的相册。")
    Paragraph("应用不申请位置、通讯录、电话、存储读取、通知等权限，不接入第三方统计、推送或广告 SDK。")
    Heading("撤回同意与删除数据")
    Paragraph("你可以随时在系统设置中清除本应用数据或卸载应用，本机记录将一并删除；应用不在服务器保存你的问题、解读或卦例。")
}

@Composable
private fun PrivacyContent(c: ColumnScope) {
    with(c) {
        // Privacy content is the shared body followed by the contact block, the same block the
        // about page ends with.
        PrivacyBody()
        Contact()
    }
}

@Composable
private fun Contact() {
    Heading("联系我们")
    // The test tag lets UI tests find this line apart from the paragraphs, which carry no tags.
    GlyphText("示例工作室", Face.Body, AppTheme.fs(15f), AppColor.moon2, Modifier.fillMaxWidth().testTag("company-name"), lineHeight = AppTheme.fs(28.5f))
    Paragraph("本应用由上述公司运营。如对隐私声明或个人信息处理有疑问，可通过以下邮箱联系我们。")
    // maxLines = 1 keeps the address on a single line.
    GlyphText("support@contact.example", Face.Body, AppTheme.fs(15f), AppColor.moon2, Modifier.fillMaxWidth().testTag("privacy-contact-email"), maxLines = 1)
}

@Composable
private fun WidgetsContent(c: ColumnScope, onPinWidget: (() -> Unit)?) {
    // The model is read only for its reduceMotion setting, which is passed on to the pin button.
    val model = LocalModel.current
    with(c) {
        Heading("留一卦，在日常里")
        Paragraph("把片刻安静放在桌面上。读一卦，或在该回看的时候，记下事情的新进展。")
        // aspectRatio fixes height from the full width, so the preview keeps its proportions on
        // any screen width before the corners are clipped.
        AssetImage("widget_desktop_preview_android.jpg", Modifier.fillMaxWidth().aspectRatio(0.84615386f).clip(RoundedCornerShape(16.dp)).testTag("widget-desktop-preview"), "桌面组件效果示意：上方为方形每日读卦组件，下方为横向组件")
        Caption("桌面效果示意 · 实际内容随日期与复盘状态变化")
        Heading("方寸之间 · 2 × 2")
        Paragraph("卦名、卦象与一段短句，轻点进入当天的读卦。适合留在桌面的一角。")
        Heading("展开一封 · 4 × 2")
        Paragraph("横向卡片留出更多阅读空间。有待复盘的卦例时，还可从组件进入回看，记录近况。")
        Heading("如何放到桌面")
        // The button and its caption come as a pair, and both show only when a pin action was
        // supplied; the click forwards to that action.
        onPinWidget?.let { GoldButton("添加到桌面", testTag = "widget-pin", reduceMotion = model.reduceMotion, onClick = { onPinWidget() }); Caption("系统会弹出确认，选择位置后即放到桌面。") }
        // The manual steps are shown whether or not the pin button appears.
        Paragraph("1. 回到桌面，长按空白处，选择“小组件”或“窗口小工具”。\n2. 找到“柿柿如意”，左右切换你喜欢的尺寸。\n3. 拖到桌面合适的位置；横向拉宽即为展开一封。")
        Caption("组件由系统管理，内容刷新时间可能因设备状态略有延迟。")
    }
}
