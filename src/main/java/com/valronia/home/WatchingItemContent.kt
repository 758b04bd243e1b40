/*
 * Renders the watching item at a lazy-list index as a WatchingCard.
 */
package com.valronia.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class WatchingItemContent(
    private val items: List<WatchingItemUi>,
    private val onClick: (WatchingItemUi) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keying remember on onClick and item reuses the same action until either one changes.
        WatchingCard(
            item = item,
            onClick = remember(onClick, item) { WatchingItemClickAction(onClick, item) },
        )
    }
}
