/*
 * Renders the chip at a lazy-list index as a GlassChip with its localized label.
 */
package com.valronia.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

class ChipRowItemContent(
    private val items: List<SectionChipUi>,
    private val onClick: (SectionChipUi) -> Unit,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val chip = items[index]
        // Keying remember on onClick and chip keeps the same action instance across recompositions
        // until either of them changes.
        GlassChip(
            label = stringResource(chip.labelRes),
            onClick = remember(onClick, chip) { ChipClickAction(onClick, chip) },
        )
    }
}
