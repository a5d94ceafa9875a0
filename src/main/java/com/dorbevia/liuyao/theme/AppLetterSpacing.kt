package com.dorbevia.liuyao.theme

/**
 * AppLetterSpacing · 字间距规范（单位 sp）
 *
 * 以 sp 绝对值给出字间距，不依赖父容器字号推断。
 */
object AppLetterSpacing {
    /** 意境大标题（hero） */
    const val hero = 6f

    /** 页面级标题 */
    const val title = 2f

    /** CTA 按钮主文案 */
    const val button = 4f

    /** 卦象名（hex name） */
    const val hexName = 6f
}
