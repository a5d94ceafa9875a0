package com.dorbevia.liuyao.model

/**
 * Tab indices run consecutively from zero, and each must stay distinct.
 */
const val TAB_ASK = 0
const val TAB_HISTORY = 1
const val TAB_PROFILE = 2
