/*
 * Holds sheets as an observable list of composable lambdas; changing the list recomposes any
 * reader.
 */
package com.dorbevia.liuyao.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

class SheetOverlayHost {
    val sheets: SnapshotStateList<@Composable () -> Unit> = mutableStateListOf()
}
