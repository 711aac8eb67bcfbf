/*
 * Renders the lazy list entry at a given index as the activity's app row, passing the store's
 * working value; the index must fall inside the items list.
 */
package com.zenvivel.club.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.zenvivel.club.install.AppItem
import com.zenvivel.club.install.StoreUiState

internal class LazyAppItemContent(
    private val items: List<AppItem>,
    private val activity: MainActivity,
    private val store: StoreUiState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        activity.AppRow(items[index], store.working)
    }
}
