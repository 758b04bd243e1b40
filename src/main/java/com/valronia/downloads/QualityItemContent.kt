package com.valronia.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content of the quality list: shows the quality at [index] upper-cased
 * as a pill and passes it to [onPick] on click.
 */
internal class QualityItemContent(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, or this throws.
        val q = items[index]
        // Only the label is upper-cased: "hd" shows as "HD", but onPick still receives "hd".
        PillLabel(
            text = q.uppercase(),
            onClick = { onPick(q) },
        )
    }
}
