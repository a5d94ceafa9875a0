/*
 * Renders the page for the current route. Seven routes each open their own screen with no
 * arguments. About, privacy and widgets share MoreDetailScreen, which receives the route so it can
 * tell which of the three to show.
 */
package com.dorbevia.liuyao.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.dorbevia.liuyao.model.Route
import com.dorbevia.liuyao.ui.cast.CastScreen
import com.dorbevia.liuyao.ui.followup.FollowupScreen
import com.dorbevia.liuyao.ui.letter.LetterScreen
import com.dorbevia.liuyao.ui.messages.MessagesScreen
import com.dorbevia.liuyao.ui.profile.MoreDetailScreen
import com.dorbevia.liuyao.ui.reading.ReadingScreen
import com.dorbevia.liuyao.ui.reveal.RevealScreen
import com.dorbevia.liuyao.ui.share.ShareScreen
import com.dorbevia.liuyao.widget.WidgetPin

/// 页面内容分发 `AppPage`：按路由渲染对应页面。
///
/// cast/reveal/reading/followup/messages/letter/share → 各自的页面；
/// about/privacy/widgets → `MoreDetailScreen`，需要用 `LocalContext.current`
/// 取得 Context 来构造 `WidgetPin.action(context)`。
@Composable
fun AppPage(route: Route) {
    when (route) {
        Route.cast -> CastScreen()
        Route.reveal -> RevealScreen()
        Route.reading -> ReadingScreen()
        Route.followup -> FollowupScreen()
        Route.messages -> MessagesScreen()
        Route.letter -> LetterScreen()
        Route.share -> ShareScreen()
        Route.about, Route.privacy, Route.widgets -> {
            // The context is read during composition, and only this branch needs it, to build the
            // widget pin action passed to the detail screen.
            val context = LocalContext.current
            MoreDetailScreen(
                route = route,
                widgetPinAction = WidgetPin.action(context),
            )
        }
    }
}
