/*
 * Shared sizing, opacity and layout constants for modal dialogs; the Dp values are fixed in dp,
 * and the plain floats are fractions between 0 and 1.
 */
package com.dorbevia.liuyao.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.Dp

/**
 * 模态对话框共用的握条、排版、选项外框与动作按钮常量。
 */
object AppDialogStyle {
    // —— 签子握条 ——
    val gripWidth: Dp = 36.dp
    val gripHeight: Dp = 32.dp
    val gripThickness: Dp = 4.dp
    const val gripAlpha = 0.35f

    // —— 对话框容器排版（高宽上限、分区间距、上下 padding）——
    /** 对话框限高占屏比。 */
    const val contentMaxRatio = 0.9f
    /** 内容块占屏比。 */
    const val bodyMaxRatio = 0.48f
    val sectionGap: Dp = 20.dp
    val padTop: Dp = 4.dp
    val padBottom: Dp = 32.dp
    // —— 选项圆点 ——
    val radioSize: Dp = 20.dp
    /**
     * The 8 dp dot centred in the 20 dp circle leaves (20 − 8) / 2 = 6 dp of ring on each side.
     */
    val radioDot: Dp = 8.dp

    // —— 动作按钮金缘（接受 / 应用）——
    const val acceptFillAlpha = 0.12f
    const val acceptBorderAlpha = 0.5f

    // —— 单选/筛选外框：最小高度 + 填充 + 选中 / 边框透明度 ——
    val choiceMinHeight: Dp = 60.dp
    val choicePadding: Dp = 16.dp
    const val choiceBorderAlpha = 0.22f
    /**
     * The selected fill at 0.14 sits well above the resting fill at 0.04, and the selected border
     * at 0.7 sits above the normal border at 0.22, so both fill and edge mark the choice.
     */
    const val choiceSelectedAlpha = 0.14f
    const val choiceSelectedBorderAlpha = 0.7f
    const val choiceRestAlpha = 0.04f
}
