package com.dorbevia.liuyao.ui

import com.dorbevia.liuyao.model.Route

object NavigationRules {
    /// 两条路由之间这次导航是不是“直接切换”：
    /// 仅当 `reveal`(揭示)/`reading`(解读)/`followup`(追问)/`share`(分享) 任何一个
    /// 参与时为 `true`。
    fun fades(
        from: Route?,
        to: Route?,
    ): Boolean = listOf(from, to).any { it in listOf(Route.reveal, Route.reading, Route.followup, Route.share) }

    /// 从 `from` 栈切换到 `to` 栈时是否播放动画：减弱动效或新的揭示时不动画；
    /// 同层 cast → reveal 替换、在 reveal 之上压入 reading 时也不动画；
    /// 其余情况只要栈有变化就动画。
    fun animates(
        from: List<Route>,
        to: List<Route>,
        reduced: Boolean,
        newReveal: Boolean,
    ): Boolean {
        if (reduced) return false
        if (newReveal) return false
        // Equal depth means the top was replaced, e.g. cast → reveal.
        if (from.size == to.size) {
            val f = from.lastOrNull()
            val t = to.lastOrNull()
            if (f == Route.cast && t == Route.reveal) return false
        }
        // E.g. [cast, reveal] → [cast, reveal, reading] matches and skips animation.
        if (to == from + Route.reading && from.lastOrNull() == Route.reveal) return false
        // Unchanged stacks have nothing to animate.
        if (from == to) return false
        return true
    }
}
