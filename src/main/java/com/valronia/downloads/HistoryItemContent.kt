package com.valronia.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content of the history list: shows the card at [index] and, on click,
 * dispatches a [DlEvent.HistoryClick] with the card's uri and title.
 */
internal class HistoryItemContent(
    private val items: List<HistoryCardUi>,
    private val dispatch: (DlEvent) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies index, which must be below items.size; otherwise this throws
        // IndexOutOfBoundsException.
        val h = items[index]
        HistoryCard(
            item = h,
            onClick = { dispatch(DlEvent.HistoryClick(h.uriString, h.title)) },
        )
    }
}
