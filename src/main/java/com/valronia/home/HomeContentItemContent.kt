/*
 * Renders the section at a lazy-list index as a MediaSection and turns its see-all and item clicks
 * into HomeEvent dispatches.
 */
package com.valronia.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class HomeContentItemContent(
    private val items: List<SectionUi>,
    private val onEvent: (HomeEvent) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val section = items[index]
        // The item action depends only on onEvent, so one instance serves every item; the see-all
        // action also captures this section.
        MediaSection(
            section = section,
            onSeeAllClicked = remember(onEvent, section) { SeeAllClickAction(onEvent, section) },
            onItemClicked = remember(onEvent) { MediaItemClickAction(onEvent) },
        )
    }
}
